/*
 * Shows the user's coupons in a pull-to-refresh list with two tabs, current (status 1) and history
 * (status 0), loaded from the server through Volley. Request callbacks only update the shared
 * mCouponList and post a numbered message. mHandler then switches between the empty placeholder
 * and the list, sets the adapter and chooses the pull mode. onCreate and a tab change call the
 * unpaged load, pull down reloads page 1, and pull up advances mPage and appends the next page.
 */
package cn.dalrinex;

import adapter.AdapterCouponUser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.COUPON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.UtilsTools;

/**
 * Handles clicks for the back, help and both tab views itself, dispatching on the view id in
 * onClick.
 */
public class UserCouponActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	private APP mApp;

	private RequestQueue mQueue; // Volley请求队列
	private String TAG = "dalrinex";

	private ImageView user_my_coupon_back; // 返回按钮
	private ImageView user_my_coupon_help; // 帮助


	private PullToRefreshListView mListView; // 代金卷列表

	private TextView TV_act,Tv_finish;
	
	// 在内存中的变量声明
	private ArrayList<COUPON> mCouponList; // 代金券列表

	/**
	 * Static, so the page number is shared by every instance of this screen and survives it;
	 * onCreate, a tab change and pull down all reset it to 1.
	 */
	private static int mPage = 1; // 代金券列表页数
	/**
	 * Sent as the status query parameter of every list request; only the two tab clicks change it,
	 * and each skips the reload when its tab is already selected.
	 */
	private int mCouponType = 1; //0历史，1当前
	private AdapterCouponUser mAdapter; // ListView Adapter
	
	/**
	 * Shown in place of the list whenever there is nothing to display.
	 */
	private RelativeLayout user_my_coupon_owner_null; //空
	/**
	 * Sent as coupon_code in the body of the exchange-code request.
	 */
	private String strExchangeCode;

	// Handler
	public Handler mHandler = new Handler() {
		// The handler is created on the activity's main thread, so views can be changed here.
		// Codes 256 to 258 answer the first load, 259 to 261 a pull down, and 262 to 264 a pull
		// up.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				user_my_coupon_owner_null.setVisibility(View.VISIBLE); 	//暂无代金券界面 
				mListView.setVisibility(View.GONE);
				break;
			case 256: // 获取代金券成功
				// An empty first load shows the placeholder; otherwise initList builds a fresh
				// adapter over the newly parsed list.
				if (mCouponList.size() == 0) {
					user_my_coupon_owner_null.setVisibility(View.VISIBLE); 	//暂无代金券界面 
					mListView.setVisibility(View.GONE);
				} else {
					user_my_coupon_owner_null.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					initList();
				}
				break;
			case 258: // 服务器网络异常
			case 257: // 尚无代金券
				user_my_coupon_owner_null.setVisibility(View.VISIBLE); 	//暂无代金券界面 
				mListView.setVisibility(View.GONE);
				break;
			case 259: // 刷新代金券列表 success
				// The refresh path fills the existing list object, so an adapter that already
				// exists is only handed the list again; a new adapter is made only when none has
				// been set yet.
				if (mCouponList.size() == 0) {
					user_my_coupon_owner_null.setVisibility(View.VISIBLE); 	//暂无代金券界面 
					mListView.setVisibility(View.GONE);
				} else {
					user_my_coupon_owner_null.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					if (mAdapter != null) {
						mAdapter.setDataList(mCouponList);
					} else {
						mAdapter = new AdapterCouponUser(mCouponList, mContext);
						mListView.setAdapter(mAdapter);
					}
					mListView.onRefreshComplete();
					// Pull up stays available only when the list is full enough to have a next
					// page. For example, 12 rows allow pull down only, while 15 or more allow both
					// directions.
					if (mCouponList.size() < 15) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
				break;
			case 260: // 刷新代金券列表 dataerror
			case 261: // 刷新代金券列表 network
				// Stops the spinner but keeps the old rows and the current pull mode.
				mListView.onRefreshComplete();
				UtilsTools.MsgBox(mContext, "刷新失败");
				break;
			case 262: // 加载更多
				// The new page is already appended to mCouponList. The mode is left as it was, so
				// the user can keep pulling up for the next page.
				mAdapter.setDataList(mCouponList);
				mListView.onRefreshComplete();
				break;
			case 263: // 尚无更多
			case 264: // 服务器访问异常
				// An empty page or a failed request ends paging. Pull up stays off until a refresh
				// or first load returns 15 or more rows and sets BOTH again.
				mListView.onRefreshComplete();
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_coupon);
		mApp = (APP) getApplication();
		// Each instance of this screen creates its own request queue.
		mQueue = Volley.newRequestQueue(mContext);

		// find view
		user_my_coupon_back = (ImageView) findViewById(R.id.user_my_coupon_back);
		user_my_coupon_help = (ImageView) findViewById(R.id.user_my_coupon_help);
		
		TV_act = (TextView) findViewById(R.id.user_my_coupon_current);
		Tv_finish = (TextView) findViewById(R.id.user_my_coupon_history);

		user_my_coupon_owner_null = (RelativeLayout) findViewById(R.id.user_my_coupon_owner_null);
		
		mListView = (PullToRefreshListView) findViewById(R.id.user_my_coupon_list);

		// 初始化下拉刷新listview
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// getLoadingLayoutProxy(false, true) targets only the end (pull-up) loading layout, so
		// these labels change the footer and leave the pull-down header alone.
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mPage = 1;
				API_user_usercoupon_refresh();
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request and is not stepped back on failure; a
				// failure turns pull up off until a reload from the first page.
				mPage++;
				API_user_usercoupon_more();
			}
		});
		// Blocks list scrolling while a request is in flight, so a second pull cannot start on top
		// of it.
		mListView.setScrollingWhileRefreshingEnabled(false);
		// The divider height is in pixels.
		mListView.getRefreshableView().setDividerHeight(9);;

		// Listener
		user_my_coupon_back.setOnClickListener(this);
		user_my_coupon_help.setOnClickListener(this);
		TV_act.setOnClickListener(this);
		Tv_finish.setOnClickListener(this);

		// data
		mCouponList = new ArrayList<COUPON>();

		mPage = 1;
		API_user_usercoupon();
			
	}
	
	/**
	 * Loads the selected tab without a page parameter and replaces mCouponList with the parsed
	 * list object instead of filling the old one. A non-empty result sends 256. Otherwise any
	 * errormsg in the JSON goes to MsgBox before 257 is sent. A Volley error sends 258.
	 */
	private void API_user_usercoupon(){
		//======================================获取当前 历史代金券  接口======================================
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/usercoupon?uid=" +  mApp.mUser.uid + "&status=" + mCouponType,          
				new Response.Listener<String>() {        
					@Override                                    
					public void onResponse(String response) {
						Log.i(TAG, response);
						mCouponList = APPTools.getUserCouponList(response);
						if (mCouponList.size() > 0) { // success
							mHandler.obtainMessage(256).sendToTarget();
						} else { // fail
							try {
								JSONObject jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mHandler.obtainMessage(257).sendToTarget(); // dataerror
						}
					} 
				}, new Response.ErrorListener() {       
					@Override                           
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(258).sendToTarget(); // network
					}
				});
		mQueue.add(stringRequest);  
	}
	//刷新代金券列表 接口
	private void API_user_usercoupon_refresh() {
		// Reloads page mPage, which pull down has set to 1. The rows are copied into the existing
		// mCouponList so an adapter already holding it stays in step. An empty result sends 260
		// and leaves the old rows in place.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/usercoupon?uid=" +  mApp.mUser.uid + "&status=" + mCouponType + "&page=" + mPage,          
				new Response.Listener<String>() {        
					@Override                                    
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<COUPON> list = APPTools.getUserCouponList(response);
						if (list.size() > 0) { // success
							// Clearing first makes a refresh replace the rows rather than add to
							// them: 15 old rows plus 15 new ones stay at 15.
							if (mCouponList.size() > 0) 
								mCouponList.clear();
							mCouponList.addAll(list);
							mHandler.obtainMessage(259).sendToTarget();
						} else { // fail
							mHandler.obtainMessage(260).sendToTarget(); // dataerror
						}
					} 
				}, new Response.ErrorListener() {       
					@Override                           
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(261).sendToTarget(); // network
					}
				});
		mQueue.add(stringRequest);    
	}

	//代金券列表加载更多 接口
	private void API_user_usercoupon_more() {
		// Requests page mPage, which pull up has already advanced, and appends its rows to
		// mCouponList. An empty page sends 263, which the handler treats as the end of the list.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/usercoupon?uid=" +  mApp.mUser.uid + "&status=" + mCouponType + "&page=" + mPage,         
				new Response.Listener<String>() {        
					@Override                                    
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<COUPON> list = APPTools.getUserCouponList(response);
						if (list.size() > 0) { // success
							mCouponList.addAll(list);
							mHandler.obtainMessage(262).sendToTarget();
						} else { // fail
							mHandler.obtainMessage(263).sendToTarget(); // dataerror
						}
					} 
				}, new Response.ErrorListener() {       
					@Override                           
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						mHandler.obtainMessage(264).sendToTarget(); //network
					}
				});
		mQueue.add(stringRequest);    
	}

	//使用优惠券兑换码 接口
	private void API_exchangeCode() {
		// Posts uid and coupon_code as form parameters built in getParams. On success, the JSON
		// msg is shown in a notice dialog whose ok button dismisses it. Any other body shows its
		// errormsg through MsgBox. Network errors are only logged.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,          
				SysConfig.APIhost + "/user/usecouponcode",        
				new Response.Listener<String>() {       
					@Override                           
					public void onResponse(String response) {
						Log.i(TAG, response); 
						// Success is a substring test on the raw body, made before any JSON
						// parsing.
						if (response.contains("succ")) { // success
							try {
								JSONObject jo = new JSONObject(response);
								String msg = jo.getString("msg");
								final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								View view = getLayoutInflater().inflate(R.layout.mdialog_notice, null);
								builder.setView(view);
								final Dialog dialog = builder.show();
								TextView title = (TextView) view.findViewById(R.id.dialog_text);
								title.setText(msg);
								view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else { // fail
							JSONObject jo;
							try {
								jo = new JSONObject(response);
								String msg = jo.getString("errormsg");
								UtilsTools.MsgBox(mContext, msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					} 
				}, new Response.ErrorListener() {       
					@Override                           
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						
					}
				})
		 {                                   
			@Override                                
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("coupon_code",strExchangeCode);
				return map;
			}
		};
		mQueue.add(stringRequest);    
	}
	
	/**
	 * Used by the first load. Because that load replaced the list object, a new adapter over
	 * mCouponList is always set here, after the pull mode has been chosen from the row count.
	 */
	private void initList() {
		if (mCouponList.size() < 15) 
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		else
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mAdapter = new AdapterCouponUser(mCouponList, mContext);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays the same slide-out animation as the back button view.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_my_coupon_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_my_coupon_help:
			// Opens WebViewActivity, passing the page address and the screen title as the Url and
			// Title extras.
			startActivity(new Intent(mContext, WebViewActivity.class).putExtra("Url", "http://carbooking.example/help/voucher").putExtra("Title", "代金券"));
			break;
		case R.id.user_my_coupon_current://当前代金券
			// Switching tabs updates the text colours and indicator images, then reloads the list
			// for the new status.
			if (mCouponType != 1) {
				mCouponType = 1;
				TV_act.setTextColor(mContext.getResources().getColor(R.color.main));
				Tv_finish.setTextColor(mContext.getResources().getColor(R.color.text));
				findViewById(R.id.user_my_coupon_current_img).setVisibility(View.VISIBLE);
				findViewById(R.id.user_my_coupon_history_img).setVisibility(View.INVISIBLE);
				// The new tab's list starts again from its first page.
				mPage = 1;
				API_user_usercoupon();
			}
			break;
		case R.id.user_my_coupon_history://历史代金券
			if (mCouponType != 0) {
				mCouponType = 0;
				TV_act.setTextColor(mContext.getResources().getColor(R.color.text));
				Tv_finish.setTextColor(mContext.getResources().getColor(R.color.main));
				findViewById(R.id.user_my_coupon_current_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.user_my_coupon_history_img).setVisibility(View.VISIBLE);
				mPage = 1;
				API_user_usercoupon();
			}
			break;
		}
	}
}
