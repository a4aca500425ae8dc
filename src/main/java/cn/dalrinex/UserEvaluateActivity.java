/*
 * Shows a paged list of evaluations for the current user, where the intent's "Type" extra picks
 * both the title and the type query parameter. onCreate runs initActivity, which sets up the
 * pull-up list and calls initData, which fetches the first batch. Volley callbacks do no UI work
 * of their own; they post message codes to myHandler, which builds or refreshes the adapter and
 * ends the pull animation. The static mPage counter links each pull-up to the next page request.
 */
package cn.dalrinex;

import adapter.AdapterEvaluate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.UtilsTools;

public class UserEvaluateActivity extends Activity implements View.OnClickListener {

	private  String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	
	private RequestQueue mQueue;
	
	private PullToRefreshListView mListView;
	private AdapterEvaluate mAdapterEva;
	private ArrayList<EVALUATE> mEvaList;
	private int Role;
	private int mType;
	/**
	 * Static, so every instance of this activity shares one counter; initData resets it to 1 on
	 * each creation.
	 */
	private static int mPage = 1;
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. Codes 5 and 6
	 * answer the first load, 262 to 264 answer a pull-up.
	 */
	public Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 5:
        		initView();
    			break;
    		case 6:
    			UtilsTools.MsgBox(mContext, "获取评价列表失败");
    			mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    			break;
    		// The more-request has already appended into mEvaList, so only the adapter needs the
    		// list again.
    		case 262:
    			updateList();
    			mListView.onRefreshComplete();
        		break;
    		// An empty page (263) or a network error (264) both turn pulling off for the rest of
    		// this screen.
    		case 263:
    		case 264:
    			mListView.onRefreshComplete();
    			mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    			break;
    		default:
    			break;
        	}
        	super.handleMessage(msg);
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_evaluate);
		initActivity();
	}
	
	private void initActivity() {
		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		Role = getIntent().getIntExtra("Role", 0);
		mEvaList = new ArrayList<EVALUATE>();
		
		findViewById(R.id.user_eva_center_back).setOnClickListener(this);
		
		TextView mTitle = (TextView) findViewById(R.id.user_eva_center_title_tv);
		
		mListView = (PullToRefreshListView) findViewById(R.id.user_eva_center_list);
		// The three labels set next apply only to the bottom (pull-up) loading layout, since the
		// first proxy flag excludes the start.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Incremented before the request is built, so after the first load the first pull
				// asks for page=2.
				mPage++;
				API_order_evaluationlist_more();
			}
		});
		mListView.setScrollingWhileRefreshingEnabled(false);
		
		mType = getIntent().getIntExtra("Type", 0);
		// Any value other than 1 to 3 leaves the title as laid out but is still sent as the type
		// parameter.
		switch (mType) {
		case 1: 
			mTitle.setText("来自约客的评价");
			break;
		case 2: 
			mTitle.setText("来自车主的评价");
			break;
		case 3: 
			mTitle.setText("给他人的评价");
			break;
		default:
			break;
		}

		initData();
	}
	
	private void initData() {
		// The first request sends no page parameter, so the server's default page is taken as page
		// 1 here.
		mPage = 1;
		API_order_evaluationlist();
	}

	private void initView() {
		if (mEvaList.size() == 0) {
			UtilsTools.MsgBox(mContext, "暂无数据");
		}
		
		// For example, 12 items disables pull-up, while 15 or more keeps pull-from-end so the next
		// page can be requested.
		if (mEvaList.size() < 15) {
			mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
		
		// The adapter is given the current list reference, which later pages append into.
		mAdapterEva = new AdapterEvaluate(mEvaList, mContext);
		mListView.setAdapter(mAdapterEva);
	}
	
	private void updateList() {
		mAdapterEva.setDataList(mEvaList);
	}
	
	private void API_order_evaluationlist() {
		final StringRequest stringRequest = new StringRequest(SysConfig.APIhost+ "/order/evaluationlist?uid="+mApp.mUser.uid+
				"&type="+ mType, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// Replaces the list outright; on a null result message 6 disables pulling, so no
				// page request follows a failed first load.
				mEvaList = APPTools.getEvaluateList(response);
				if (mEvaList != null) {
					myHandler.obtainMessage(5).sendToTarget();
				} else {
					JSONObject jo;
					try {
						jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							String msg = jo.getString("errormsg");
							UtilsTools.MsgBox(mContext, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Sent after any server errormsg has been shown, so the user can see two
					// message boxes in a row.
					myHandler.obtainMessage(6).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				myHandler.obtainMessage(6).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}
	
	private void API_order_evaluationlist_more() {
		final StringRequest stringRequest = new StringRequest(SysConfig.APIhost+ "/order/evaluationlist?uid="+mApp.mUser.uid+
				"&type="+ mType+ "&page="+mPage , new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				ArrayList<EVALUATE> list = APPTools.getEvaluateList(response);
				// An empty page is treated like the end of the data (263), and mPage stays
				// advanced.
				if (list != null && list.size() > 0) {
					mEvaList.addAll(list);
					myHandler.obtainMessage(262).sendToTarget();
				} else {
					myHandler.obtainMessage(263).sendToTarget();
				}
			}}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				myHandler.obtainMessage(264).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_eva_center_back:
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
