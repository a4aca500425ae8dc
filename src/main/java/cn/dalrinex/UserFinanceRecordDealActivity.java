/*
 * Shows the signed-in user's transaction history in a pull-to-refresh list, fetched from the
 * server's /user/transaction endpoint with Volley. onCreate shows a progress dialog and starts an
 * initial load. Pulling down resets the page to 1 and replaces the rows, and pulling up asks for
 * the next page and appends it. Each response callback only updates mTransactionList and posts a
 * message code to mHandler, which then dismisses the dialog, binds or refreshes the adapter and
 * sets the pull mode. Pull-up is switched off once fewer than 15 rows are held or a page comes
 * back empty or fails, so load-more is only offered after a full list.
 */
package cn.dalrinex;

import adapter.AdapterTransaction;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.Transaction;

import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshBase.Mode;
import pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class UserFinanceRecordDealActivity extends Activity implements
		OnClickListener {

	// Handler message codes for the initial load, refresh and load-more requests
	private static final int NETWORK_SUCCESS = 256;
	private static final int NETWORK_FAILED = 257;
	private static final int NETWORK_UNCONNECTION = 258;
	private static final int REFRESH_SUCCESS = 259;
	private static final int REFRESH_FAILED = 260;
	private static final int REFRESH_UNCONNECTION = 261;
	private static final int MORE_SUCCESS = 262;
	private static final int MORE_FAILED = 263;
	private static final int MORE_UNCONNECTION = 264;

	private Context mContext;
	private PullToRefreshListView mListView;
	/**
	 * Static, so every instance of this activity shares it; onCreate and pull-down reset it to 1
	 * so a value left by an earlier instance is not reused.
	 */
	private static int mPage = 1;
	private RequestQueue mQueue;
	private String TAG = "carrental";
	private APP mApp;
	private CustomProgressDialog progressDialog = null;
	private AdapterTransaction mAdapter;
	/**
	 * The rows the adapter shows: the initial load replaces the reference, a refresh clears and
	 * refills it, and load-more appends to it.
	 */
	private ArrayList<Transaction> mTransactionList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.activity_user_finance_record_deal);

		mApp = (APP) getApplication();

		mQueue = Volley.newRequestQueue(mContext);
		mTransactionList = new ArrayList<Transaction>();

		mListView = (PullToRefreshListView) findViewById(R.id.user_fin_deal_list);
		// Starts with both directions enabled; the handler later narrows this to pull-down only
		// when no further page is expected.
		mListView.setMode(Mode.BOTH);

		// The proxy with (false, true) targets only the bottom loading layout, so these labels
		// apply to pull-up (load more) and leave the pull-down header as it is.
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mPage = 1;
						API_user_transaction_Refresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Incremented before the request so the URL carries the next page: after
						// the first load, the first pull-up sends page=2 and the next one sends
						// page=3.
						mPage++;
						API_user_transaction_More();
					}

				});

		// Stops the list from scrolling while a refresh or load-more request is in flight.
		mListView.setScrollingWhileRefreshingEnabled(false);

		findViewById(R.id.user_fin_deal_back).setOnClickListener(this);

		mPage = 1;
		startProgressDialog();
		API_user_transaction();
	}

	/**
	 * The initial request sends no page parameter, so the server chooses the first page; the
	 * parsed list replaces mTransactionList outright.
	 */
	private void API_user_transaction() {
		StringRequest myReq = new StringRequest(Method.GET, SysConfig.APIhost
				+ "/user/transaction?uid=" + mApp.mUser.uid,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mTransactionList = APPTools.getTransactionList(response);
						if (mTransactionList.size() > 0) {
							mHandler.obtainMessage(NETWORK_SUCCESS)
									.sendToTarget();
						} else {
							// An empty parse result may be a server error, so the raw response is
							// checked for an errormsg field and shown; a body that is not JSON is
							// only logged.
							try {
								JSONObject jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mHandler.obtainMessage(NETWORK_FAILED)
									.sendToTarget();
						}
					}

				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(
								NETWORK_UNCONNECTION).sendToTarget();
					}
				});
		mQueue.add(myReq);
	}

	/**
	 * Runs after pull-down has set mPage to 1, so this fetches the first page again.
	 */
	private void API_user_transaction_Refresh() {
		StringRequest myReq = new StringRequest(Method.GET, SysConfig.APIhost
				+ "/user/transaction?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<Transaction> list = APPTools
								.getTransactionList(response);
						// Rows are only replaced when the new page has data, so an empty or failed
						// refresh leaves the current rows on screen.
						if (list.size() > 0) {
							if (mTransactionList.size() > 0) {
								mTransactionList.clear();
							}
							mTransactionList.addAll(list);
							mHandler.obtainMessage(
									REFRESH_SUCCESS)
									.sendToTarget();
						} else {
							mHandler.obtainMessage(
									REFRESH_FAILED).sendToTarget();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(REFRESH_UNCONNECTION)
								.sendToTarget();
					}
				});
		mQueue.add(myReq);
	}

	/**
	 * Requests the page set by pull-up and appends it to the same list that the adapter already
	 * holds.
	 */
	private void API_user_transaction_More() {
		StringRequest myReq = new StringRequest(Method.GET, SysConfig.APIhost
				+ "/user/transaction?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<Transaction> list = APPTools
								.getTransactionList(response);
						if (list.size() > 0) {
							mTransactionList.addAll(list);
							mHandler.obtainMessage(
									MORE_SUCCESS)
									.sendToTarget();
						} else {
							mHandler.obtainMessage(
									MORE_FAILED).sendToTarget();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(MORE_UNCONNECTION)
								.sendToTarget();
					}
				});
		mQueue.add(myReq);
	}

	/**
	 * Created while the activity is constructed on the main thread, so every branch below runs on
	 * the UI thread and may touch views.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case NETWORK_SUCCESS:
				stopProgressDialog();

				if (mTransactionList.size() == 0) {
					UtilsTools.MsgBox(mContext, "暂无数据");
				}
				// Fewer than 15 rows is treated as the last page: 12 rows leaves only pull-down,
				// while 15 or more also enables pull-up.
				if (mTransactionList.size() < 15) {
					mListView.setMode(Mode.PULL_FROM_START);
				} else {
					mListView.setMode(Mode.BOTH);
				}

				mAdapter = new AdapterTransaction(mContext, mTransactionList);
				mListView.setAdapter(mAdapter);
				break;
			case NETWORK_FAILED:
			case NETWORK_UNCONNECTION:
				stopProgressDialog();

				// After a failed first load only pull-down stays available, so the user can retry.
				mListView.setMode(Mode.PULL_FROM_START);
				break;

			case REFRESH_SUCCESS:
				if (mTransactionList.size() == 0) {
					UtilsTools.MsgBox(mContext, "未获取到数据");
				}
				// The adapter is still null if the initial load failed, so the first successful
				// refresh creates it and binds it to the list.
				if (mAdapter != null) {
					mAdapter.setDataList(mTransactionList);
				} else {
					mAdapter = new AdapterTransaction(mContext,
							mTransactionList);
					mListView.setAdapter(mAdapter);
				}

				// Must be called after each pull, or the loading header or footer keeps spinning.
				mListView.onRefreshComplete();
				if (mTransactionList.size() < 15) {
					mListView.setMode(Mode.PULL_FROM_START);
				} else {
					mListView.setMode(Mode.BOTH);
				}
				break;

			case REFRESH_FAILED:

				mListView.onRefreshComplete();
				UtilsTools.MsgBox(mContext, "刷新失败");
				break;

			case REFRESH_UNCONNECTION:

				mListView.onRefreshComplete();
				UtilsTools.MsgBox(mContext, "刷新失败");
				break;
				
			case MORE_SUCCESS:
				// Passes the grown list to the adapter; the pull mode is left as it was, so
				// further pages can still be requested.
				mAdapter.setDataList(mTransactionList);

				mListView.onRefreshComplete();
				break;
				
			case MORE_FAILED:

				// An empty next page is taken as the end of the data, so pull-up is turned off.
				mListView.onRefreshComplete();
				mListView.setMode(Mode.PULL_FROM_START);
				break;
				
			case MORE_UNCONNECTION:

				mListView.onRefreshComplete();
				mListView.setMode(Mode.PULL_FROM_START);
				break;

			}
		}

	};

	/**
	 * The dialog is built lazily and reused; stopProgressDialog clears the reference, so the next
	 * call builds a new one.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();
	}

	/**
	 * Dismisses only a dialog that is showing, then drops the reference so a later start builds a
	 * fresh dialog.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_fin_deal_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Followed by finish and a slide animation so that leaving by the system back key animates
		// the same way as the on-screen back button.
		super.onBackPressed();

		finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

}
