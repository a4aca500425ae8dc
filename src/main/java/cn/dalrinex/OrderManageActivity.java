/*
 * Shows the user's orders in a pull-to-refresh list, split into two tabs that send type 1 or 2 to
 * /order/list through a Volley queue. Each onResume or tab switch shows a progress dialog and runs
 * a full load, which replaces the list and builds a new adapter. Pulling down re-queries and
 * replaces the rows in place, while pulling up advances the shared page counter and appends the
 * next page. Refresh and paging callbacks post message codes to myHandler, which ends the pull
 * animation and sets the list mode.
 */
package cn.dalrinex;

import adapter.AdapterOrder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.ORDER;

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

public class OrderManageActivity extends Activity implements OnClickListener, OnItemClickListener {

	private String TAG = "dalrinex";
	private APP mApp;
	private Context mContext;
	private RequestQueue mQueue;

	/**
	 * Read from the "Role" intent extra, or 0 when absent. It picks isrenter 2 when it equals
	 * SysConfig.OWNER and 1 otherwise, and is passed on to AdapterOrder and OrderDetailActivity.
	 */
	private int Role;
	private TextView TV_act;
	private TextView Tv_finish;
	private PullToRefreshListView mListView;
	/**
	 * Backing list for the adapter. A full load points this field at a new list, a refresh clears
	 * and refills it in place, and a page load appends to it.
	 */
	private ArrayList<ORDER> mOrderList;
	private AdapterOrder mAdapterOrder;

	/**
	 * Selected tab, sent as the type parameter; the tab click handlers reload only when this value
	 * changes.
	 */
	private int mType = 1;
	/**
	 * Static, so it is shared by every instance and outlives the activity; a full load and a
	 * pull-down both reset it to 1.
	 */
	private static int mPage = 1;
	private CustomProgressDialog progressDialog = null;

	/**
	 * Codes the request callbacks post to myHandler; MORE_DONE is handled in the same branch as
	 * MORE_END.
	 */
	private final static int REFRESH_COMPLETE = 0x2011;
	private final static int ON_LOAD = 0x2012;
	private final static int REFRESH_DONE = 0x2013;
	private final static int ORDER_COMPLETE = 0x2014;
	private final static int MORE_END = 0x2015;
	private final static int MORE_DONE = 0x2016;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_manage);
		initActivity();
	}

	private void initActivity() {
		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);

		Role = this.getIntent().getIntExtra("Role", 0);

		findViewById(R.id.order_mana_back).setOnClickListener(this);
		TV_act = (TextView) findViewById(R.id.order_mana_act);
		Tv_finish = (TextView) findViewById(R.id.order_mana_finish);
		mListView = (PullToRefreshListView) findViewById(R.id.order_mana_list);
		// BOTH allows pull-down and pull-up; initListView and the handler narrow this to
		// start-only when fewer than 15 rows are loaded.
		mListView.setMode(Mode.BOTH);
		// getLoadingLayoutProxy(false, true) relabels only the end (pull-up) loading layout; the
		// pull-down labels keep the library defaults.
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mPage = 1;
				API_order_list_refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request is sent, so the request asks for the
				// next page. It is rolled back when the request fails, not when the page is empty.
				mPage++;
				API_order_list_more();
			}
		});
		mListView.setOnItemClickListener(this);
		mListView.setScrollingWhileRefreshingEnabled(false);

		TV_act.setOnClickListener(this);
		Tv_finish.setOnClickListener(this);

		mOrderList = new ArrayList<ORDER>();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the foreground, for example back from
		// OrderDetailActivity, so changed orders show up.
		initData();
	}

	private void initData() {
		// Only API_order_list's callbacks dismiss this dialog; refresh and page loads never show
		// it.
		startProgressDialog();
		API_order_list();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.order_mana_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.order_mana_act:
			// Tapping the tab that is already active does nothing, which avoids a redundant
			// reload.
			if (mType != 1) {
				mType = 1;
				TV_act.setTextColor(mContext.getResources().getColor(R.color.main));
				Tv_finish.setTextColor(mContext.getResources().getColor(R.color.text));
				findViewById(R.id.order_mana_act_img).setVisibility(View.VISIBLE);
				findViewById(R.id.order_mana_finish_img).setVisibility(View.INVISIBLE);
				initData();
			}
			break;
		case R.id.order_mana_finish:
			if (mType != 2) {
				mType = 2;
				TV_act.setTextColor(mContext.getResources().getColor(R.color.text));
				Tv_finish.setTextColor(mContext.getResources().getColor(R.color.main));
				findViewById(R.id.order_mana_act_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.order_mana_finish_img).setVisibility(View.VISIBLE);
				initData();
			}
			break;
		case R.id.order_mana_owner_btn_car_manage:
			startActivity(new Intent(mContext, OwnerCarManagerActivity.class));
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Full load: the URL carries no page parameter, and success swaps in the list parsed by
	 * APPTools.getOrderList and rebuilds the adapter. When nothing is parsed, the response's
	 * errormsg is shown if it has one; a body that is not JSON only prints a stack trace.
	 */
	private void API_order_list() {
		int isrenter;
		if (Role == SysConfig.OWNER) {
			isrenter = 2;
		} else {
			isrenter = 1;
		}
		String request_code = "/order/list?uid=" + mApp.mUser.uid + "&type=" + mType + "&isrenter=" + isrenter;
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + request_code, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// The old list is emptied before the field moves to the new one, while the
				// previous adapter still holds a reference to it.
				if (mOrderList != null) {
					mOrderList.clear();
				}
				mOrderList = APPTools.getOrderList(response);
				mPage = 1;
				stopProgressDialog();
				initListView();
				if (mOrderList.size() == 0) {
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							String msg = jo.getString("errormsg");
							UtilsTools.MsgBox(mContext, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
				stopProgressDialog();
			}
		});
		mQueue.add(stringRequest);
	}

	/**
	 * Pull-down refresh with the same query as the full load. A non-empty result replaces the
	 * contents of the existing list, so the current adapter keeps its reference. An empty result
	 * leaves the shown rows and only ends the pull animation through ON_LOAD.
	 */
	private void API_order_list_refresh() {
		int isrenter;
		if (Role == SysConfig.OWNER) {
			isrenter = 2;
		} else {
			isrenter = 1;
		}
		String request_code = "/order/list?uid=" + mApp.mUser.uid + "&type=" + mType + "&isrenter=" + isrenter;
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + request_code, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				ArrayList<ORDER> list = APPTools.getOrderList(response);
				if (list.size() > 0) {
					if (mOrderList.size() > 0) {
						mOrderList.clear();
					}
					mOrderList.addAll(list);
					myHandler.obtainMessage(REFRESH_COMPLETE).sendToTarget();
				} else {
					myHandler.obtainMessage(ON_LOAD).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
				myHandler.obtainMessage(REFRESH_DONE).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}

	/**
	 * Page load sends page=mPage, which onPullUpToRefresh has already advanced. Example: after a
	 * full load mPage is 1, so this requests page=2; on a network error mPage drops back to 1.
	 */
	private void API_order_list_more() {
		int isrenter;
		if (Role == SysConfig.OWNER) {
			isrenter = 2;
		} else {
			isrenter = 1;
		}
		String request_code = "/order/list?uid=" + mApp.mUser.uid + "&type=" + mType + "&isrenter=" + isrenter + "&page=" + mPage;
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + request_code, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				ArrayList<ORDER> list = APPTools.getOrderList(response);
				if (list.size() > 0) {
					mOrderList.addAll(list);
					myHandler.obtainMessage(ORDER_COMPLETE).sendToTarget();
				} else {
					// An empty page posts MORE_END, which turns off pull-up until a later load
					// finds 15 or more rows.
					myHandler.obtainMessage(MORE_END).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
				mPage--;
				mListView.onRefreshComplete();
			}
		});
		mQueue.add(stringRequest);
	}

	private void initListView() {
		if (mOrderList.size() == 0) {
			findViewById(R.id.order_mana_owner_null).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.order_mana_owner_null).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// Pull-up paging is offered only when at least 15 rows are loaded; with 12 rows only
			// pull-down stays enabled.
			if (mOrderList.size() < 15) {
				mListView.setMode(Mode.PULL_FROM_START);
			} else {
				mListView.setMode(Mode.BOTH);
			}
			// Each full load builds a fresh adapter over the new list instead of reusing the old
			// one.
			mAdapterOrder = new AdapterOrder(mOrderList, mContext, Role);
			mListView.setAdapter(mAdapterOrder);
		}
	}

	/**
	 * 更新数据
	 */
	private void updateList() {
		// Reuses the adapter through setDataList when one exists, so refresh and paging keep the
		// list view's adapter.
		if (mAdapterOrder != null) {
			mAdapterOrder.setDataList(mOrderList);
		} else {
			mAdapterOrder = new AdapterOrder(mOrderList, mContext, Role);
			mListView.setAdapter(mAdapterOrder);
		}
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the activity, and
	 * the list updates below run there.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ON_LOAD:
			case REFRESH_DONE:
				mListView.onRefreshComplete(); // 更新数据完毕，恢复之前状态
				break;
			case REFRESH_COMPLETE:
				mListView.onRefreshComplete(); // 更新数据完毕，恢复之前状态
				// Applies the same empty-view and mode rules as initListView, but keeps the
				// existing adapter through updateList.
				if (mOrderList.size() == 0) {
					findViewById(R.id.order_mana_owner_null).setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
					break;
				}
				findViewById(R.id.order_mana_owner_null).setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				updateList();
				if (mOrderList.size() < 15) {
					mListView.setMode(Mode.PULL_FROM_START);
					break;
				}
				mListView.setMode(Mode.BOTH);
				break;
			case ORDER_COMPLETE:
				updateList(); // 更新数据完毕
				mListView.onRefreshComplete(); // 恢复之前状态
				break;
			case MORE_END:
			case MORE_DONE:
				mListView.onRefreshComplete(); // 更新数据完毕，恢复之前状态
				// 只保留下拉刷新
				mListView.setMode(Mode.PULL_FROM_START);
				UtilsTools.MsgBox(mContext, "已加载完全部数据");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent mIntent = new Intent(mContext, OrderDetailActivity.class);
		// The row id arg3 is used as the index into mOrderList to pick the order whose oid is
		// sent.
		mIntent.putExtra("Oid", mOrderList.get(((int) arg3)).oid);
		mIntent.putExtra("Role", Role);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * 加载中
	 */
	private void startProgressDialog() {
		// Created lazily; stopProgressDialog nulls it, so each full load gets a new dialog.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(OrderManageActivity.this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/**
	 * 加载结束
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 回退
	 */
	@Override
	public void onBackPressed() {
		// Uses the same slide-out animation as the back button in onClick.
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
