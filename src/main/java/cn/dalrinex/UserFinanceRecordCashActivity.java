/*
 * Lists the user's withdrawal records with pull-down refresh and pull-up paging. All three request
 * paths call the same withdrawal endpoint. The initial load sends no page parameter and replaces
 * the list; pull-down sends page=1 and refills the list; pull-up sends the next page and appends
 * it. Each network callback only posts a message code to mHandler: 256–258 for the initial load,
 * 259–261 for refresh and 262–264 for load more. The handler then updates the adapter, stops the
 * spinners and sets the list mode. Pull-up is offered only while the list holds at least 15
 * records, and it is turned off after an empty or failed load-more.
 */
package cn.dalrinex;

import adapter.AdapterWithdraw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.Withdraw;

import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 * 提现记录
 */
public class UserFinanceRecordCashActivity extends Activity implements
		View.OnClickListener {

	private Context mContext; // 上下文
	private APP mApp; // Application
	private RequestQueue mQueue; // 网络请求队列
	private String TAG = "dalrinex"; // 日志标识

	private PullToRefreshListView mListView; // 提现记录列表
	private AdapterWithdraw mAdapter; // 列表适配器
	/**
	 * The adapter is given this same list object, and refresh clears and refills it in place.
	 */
	private ArrayList<Withdraw> mWithdrawList; // 列表数据源
	// 提现记录列表上拉刷新加载分页
	private static int mPage = 1;

	/**
	 * Created lazily in startProgressDialog and set back to null on dismiss, so each start builds
	 * a fresh dialog.
	 */
	private CustomProgressDialog progressDialog = null; // 启动加载

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_finance_record_cash);
		mApp = (APP) this.getApplication();
		mQueue = Volley.newRequestQueue(mContext);

		mWithdrawList = new ArrayList<Withdraw>();

		// init viewes
		mListView = (PullToRefreshListView) findViewById(R.id.user_fin_crash_list);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多"); // 上拉时的Label
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多数据"); // 释放刷新时的Label
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在载入"); // 正在刷新
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mPage = 1; // reset first
						ListRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page number is raised before the request is built. For example,
						// after the initial load mPage is 1, so the first pull-up asks for page=2.
						mPage++;
						ListGetMore();
					}
				});
		// disable scrolling while refreshing
		mListView.setScrollingWhileRefreshingEnabled(false);

		findViewById(R.id.user_fin_record_cash_back)
				.setOnClickListener(this);

		// Now actually load our content for the first time
		mPage = 1;
		// The blocking dialog is used only for this first load; refresh and load-more rely on the
		// list's own loading indicator.
		startProgressDialog();
		API_getwithdrawal();
	}

	/**
	 * 提现记录API
	 */
	private void API_getwithdrawal() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/withdrawal?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mWithdrawList = APPTools.getWithdrawList(response);
						// A null result from getWithdrawList marks a failed parse. In that case
						// any errormsg from the body is shown, and then code 257 is posted.
						if (mWithdrawList != null) {
							mHandler.obtainMessage(256).sendToTarget();
						} else {
							try {
								JSONObject jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mHandler.obtainMessage(257).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(258).sendToTarget();
					}
				});
		// Add the request to the RequestQueue.
		mQueue.add(stringRequest);
	}

	/**
	 * 提现记录列表刷新API
	 */
	private void ListRefresh() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/withdrawal?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<Withdraw> wList = APPTools
								.getWithdrawList(response);
						// An empty but non-null result still counts as a successful refresh, and
						// the handler then reports that no data was found.
						if (wList != null) { // 刷新成功
							if (mWithdrawList != null) {
								mWithdrawList.clear();
							} else {
								// The list can be null here when the initial load failed to parse.
								mWithdrawList = new ArrayList<Withdraw>();
							}
							mWithdrawList.addAll(wList);
							mHandler.obtainMessage(259).sendToTarget();
						} else { // 请求失败
							mHandler.obtainMessage(260).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(261).sendToTarget();
					}
				});
		// Add the request to the RequestQueue.
		mQueue.add(stringRequest);
	}

	/**
	 * 提现记录列表加载更多API
	 */
	private void ListGetMore() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/withdrawal?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<Withdraw> wList = APPTools
								.getWithdrawList(response);
						// An empty page is treated like a failure (code 263), which turns off
						// further pull-up.
						if (wList != null && wList.size() > 0) {
							mWithdrawList.addAll(wList);
							mHandler.obtainMessage(262).sendToTarget();
						} else {
							mHandler.obtainMessage(263).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(264).sendToTarget();
					}
				});
		// Add the request to the RequestQueue.
		mQueue.add(stringRequest);
	}

	/**
	 * 消息处理
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 256: // 提现记录列表数据获取成功
				stopProgressDialog();
				// The adapter is still attached when the list is empty, so a later refresh can
				// update it.
				if (mWithdrawList.size() == 0) {
					UtilsTools.MsgBox(mContext, "暂无数据");
				}
				// For example, 12 records leave only pull-down enabled, while 15 or more enable
				// both directions so the next page can be requested.
				if (mWithdrawList.size() < 15) {
					mListView
							.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
				// The initial load always builds a new adapter, even if one already exists.
				mAdapter = new AdapterWithdraw(mContext, mWithdrawList);
				mListView.setAdapter(mAdapter);
				break;
			case 257: // 提现记录列表数据获取失败
			case 258: // 网络错误
				stopProgressDialog();
				// After a failed first load only pull-down remains, which gives the user a way to
				// retry.
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;

			case 259: // refresh success
				if (mWithdrawList.size() == 0) {
					UtilsTools.MsgBox(mContext, "未获取到数据");
				}
				if (mAdapter != null) {
					mAdapter.setDataList(mWithdrawList);
				} else {
					mAdapter = new AdapterWithdraw(mContext, mWithdrawList);
					mListView.setAdapter(mAdapter);
				}

				// The refresh indicator is ended after the new data is set, and the mode is then
				// recomputed from the new row count.
				mListView.onRefreshComplete();
				if (mWithdrawList.size() < 15) {
					mListView
							.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
				break;
			case 260: // refresh fail
			case 261: // NetError
				mListView.onRefreshComplete();
				// On a refresh failure the list keeps its previous rows; only the spinner stops.
				UtilsTools.MsgBox(mContext, "刷新失败");
				break;

			case 262: // load more success
				// The new rows were already appended to mWithdrawList in the callback; this call
				// hands the grown list to the adapter.
				mAdapter.setDataList(mWithdrawList);
				mListView.onRefreshComplete();
				break;
			case 263: // load more fail
			case 264: // NetError
				mListView.onRefreshComplete();
				// Pull-up stays off until a refresh returns 15 or more records and the mode goes
				// back to BOTH.
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_fin_record_cash_back: // back
			finish();
			this.overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	/**
	 * 启动加载动画
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("加载中...");
		}
		progressDialog.show();
	}

	/**
	 * 停止加载
	 */
	private void stopProgressDialog() {
		// This guard makes the call do nothing when no dialog was started or it has already been
		// dismissed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
}
