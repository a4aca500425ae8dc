/*
 * Loads the evaluations of the current car page by page into a list that pulls up for more. Each
 * reply is parsed by APPTools.getCarEvaList and handed to mHandler as a message code. The handler
 * then updates the list, the progress dialog and the pull mode. Page 1 replaces mEvaList and
 * builds the adapter; later pages append to the same list and reuse that adapter. Pulling is
 * switched off once a page brings fewer than 15 items, or none.
 */
package cn.dalrinex;

import adapter.AdapterCarEvaluate;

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

import entity.EVALUATE;

import java.util.ArrayList;

import opt.APPTools;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 * 车辆的全部评价（mApp.mCar_current），每页15条，上拉加载更多
 */
public class CarEvaListActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;
	private CustomProgressDialog progressDialog = null;

	private PullToRefreshListView mListView;
	private AdapterCarEvaluate mAdapter;
	private ArrayList<EVALUATE> mEvaList = new ArrayList<EVALUATE>();
	/**
	 * This is the last page that returned items. A pull asks for mPage + 1, and mPage advances
	 * only when that page has items, so a page whose request failed is asked for again on the next
	 * pull.
	 */
	private int mPage = 1;

	/**
	 * 5：首页有数据；6：首页无数据；262：加载了更多；263：没有更多
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				stopProgressDialog();
				// A first page with fewer than 15 items is treated as the only page. For example,
				// 9 evaluations turn pulling off at once.
				if (mEvaList.size() < 15) {
					mListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				// The adapter is built only here. Later pages reach it through setDataList.
				mAdapter = new AdapterCarEvaluate(mEvaList, mContext);
				mListView.setAdapter(mAdapter);
				break;
			case 6:
				stopProgressDialog();
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
				UtilsTools.MsgBox(mContext, "暂无评价");
				break;
			case 262:// arg1：本页条数，不足15条即为最后一页
				// The list object passed in is the same one, but setDataList still calls
				// notifyDataSetChanged, which draws the appended rows.
				mAdapter.setDataList(mEvaList);
				mListView.onRefreshComplete();
				if (msg.arg1 < 15) {
					mListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				break;
			case 263:
				mListView.onRefreshComplete();
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_car_eva_list);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		findViewById(R.id.car_evalist_back).setOnClickListener(this);

		mListView = (PullToRefreshListView) findViewById(R.id.car_evalist_list);
		// Only pulling from the bottom is enabled, and it loads the next page. There is no
		// pull-down refresh.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setScrollingWhileRefreshingEnabled(false);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				API_car_evaluationlist(mPage + 1);
			}
		});

		startProgressDialog();
		API_car_evaluationlist(1);
	}

	/**
	 * 按车辆cid获取评价列表，page从1开始
	 */
	private void API_car_evaluationlist(final int page) {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/car/evaluationlist?cid="
				+ mApp.mCar_current.cid + "&page=" + page, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				ArrayList<EVALUATE> list = APPTools.getCarEvaList(response);
				// The first page replaces the list object instead of adding to it.
				if (page == 1) {
					mEvaList = list;
					mHandler.obtainMessage(list.size() > 0 ? 5 : 6).sendToTarget();
				} else if (list.size() > 0) {
					mPage = page;
					mEvaList.addAll(list);
					mHandler.obtainMessage(262, list.size(), 0).sendToTarget();
				} else {
					mHandler.obtainMessage(263).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				stopProgressDialog();
				// Only pages after the first were started by a pull, so only they need
				// onRefreshComplete. stopProgressDialog does nothing when no dialog is showing.
				if (page > 1) {
					mListView.onRefreshComplete();
				}
				UtilsTools.MsgBox(mContext, "网络错误");
			}
		});
		mQueue.add(stringRequest);
	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(mContext);
			progressDialog.setMessage("加载中...");
		}
		progressDialog.show();
	}

	/**
	 * Clearing the field makes repeated calls harmless and lets startProgressDialog build a new
	 * dialog next time.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.car_evalist_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
