/*
 * Shows the cars returned for the signed-in renter's reservation request, along with the reserved
 * time range and a status notice. The list comes from /order/getrequest (type=2) through three
 * request variants. The initial load shows a progress dialog and replaces the list, pull-down
 * refresh resets the page to 1 and reloads, and pull-up asks for the next page and appends to the
 * list. All three variants parse the reply with getRenterReserve, which also stores the reserved
 * start and end times in sTime and eTime. Each variant then posts a code (8192, 8209 or 8212) to
 * myHandler, which rebuilds or updates the list on the main thread. The initial load runs from
 * onCreate and again on every onResume. Tapping a row opens the car's detail screen in pay mode.
 */
package cn.dalrinex;

import adapter.AdapterRenterReceived;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class RenterReserveActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private String TAG = "dalrinex";
	public Context mContext;
	/**
	 * Replaced wholesale by the initial load but cleared and appended in place by refresh and
	 * load-more; the adapter holds the list it was given in initListView.
	 */
	private ArrayList<CARINFO> mCarList;
	private PullToRefreshListView mListView;
	private AdapterRenterReceived mAdapter;
	private RequestQueue mQueue;
	private TextView mTvTime;
	private APP mApp;
	/**
	 * Reset to null in stopProgressDialog so the next start creates a fresh dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	private TextView TV_notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_renter_reserve);
		initActivity();
	}

	private void initActivity() {
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		mListView = (PullToRefreshListView) findViewById(R.id.my_re_list);
		mTvTime = (TextView) findViewById(R.id.my_re_time);
		TV_notice = (TextView) findViewById(R.id.my_re_notice);
		findViewById(R.id.my_re_order).setOnClickListener(this);
		findViewById(R.id.my_re_back).setOnClickListener(this);
		// Starts with both pull directions; initListView and the error paths later narrow this to
		// pull-down only.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Labels for the pull-up (load more) indicator.
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets paging so that the next pull-up asks for page 2.
				mPage = 1;
				API_order_getrequest_refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Incremented before the request; after a load or refresh at page 1, the first
				// pull-up sends page=2.
				mPage ++;
				API_order_getrequest_more();
			}
		});
		mListView.setOnItemClickListener(this);
		// Blocks scrolling while a refresh is in progress.
		mListView.setScrollingWhileRefreshingEnabled(false);
		mCarList = new ArrayList<CARINFO>();
		// onResume also calls initData, so a fresh start requests the list from both onCreate and
		// onResume.
		initData();
	}

	private void initData() {
		startProgressDialog();
		mPage = 1;
		API_order_getrequest();
	}

	/**
	 * Static, so the page count is shared by every instance of this activity and outlives a
	 * recreated one.
	 */
	private static int mPage = 1;
	private void API_order_getrequest() {
		// Unlike the load-more request, this URL has no page parameter.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/order/getrequest?uid=" + mApp.mUser.uid + "&type=2",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// If parsing returns null the list stays empty, and no handler message is
						// sent.
						mCarList.clear();
						ArrayList<CARINFO> list = getRenterReserve(response);
						if (list != null) {
							mCarList = list;
							// Code 8192 makes the handler close the dialog and build the list
							// view.
							myHandler.obtainMessage(8192).sendToTarget();
						} else {
							// The handler is not reached on this path, so the dialog is closed
							// here and the server's errormsg is shown if one is present.
							stopProgressDialog();
							try {
								JSONObject j = new JSONObject(response);
								if (j.has("errormsg")) {
									String ts = j.getString("errormsg");
									UtilsTools.MsgBox(mContext, ts);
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
						UtilsTools.MsgBox(mContext, "网络出错");
						// After a network error only pull-down stays available.
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						stopProgressDialog();
					}
				});
		mQueue.add(stringRequest);
	}
	
	private void API_order_getrequest_refresh() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/order/getrequest?uid=" + mApp.mUser.uid + "&type=2",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<CARINFO> list = getRenterReserve(response);
						// The list is cleared in place, so an adapter already holding it sees the
						// new rows.
						if (mCarList.size() > 0) {
							mCarList.clear();
						}
						if (list != null && list.size() >0) {
							mCarList.addAll(list);
						} else {
							try {
								JSONObject j = new JSONObject(response);
								if (j.has("errormsg")) {
									String ts = j.getString("errormsg");
									UtilsTools.MsgBox(mContext, ts);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mListView.onRefreshComplete();
						}
						// Sent whether or not rows arrived, so initListView still updates the
						// notice when the refreshed list is empty.
						myHandler.obtainMessage(8209).sendToTarget();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络出错");
						mListView.onRefreshComplete();
					}
				});
		mQueue.add(stringRequest);
	}
	
	private void API_order_getrequest_more() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/order/getrequest?uid=" + mApp.mUser.uid + "&type=2&page=" + mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<CARINFO> list = getRenterReserve(response);
						// Message 8212 goes out only when the page has rows; an empty or failed
						// page ends the refresh indicator directly.
						if (list != null && list.size() >0) {
							mCarList.addAll(list);
							myHandler.obtainMessage(8212).sendToTarget();
						} else {
							try {
								JSONObject j = new JSONObject(response);
								if (j.has("errormsg")) {
									String ts = j.getString("errormsg");
									UtilsTools.MsgBox(mContext, ts);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mListView.onRefreshComplete();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络出错");
						mListView.onRefreshComplete();
						// After a failed page load, pull-up is disabled until initListView resets
						// the mode.
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				});
		mQueue.add(stringRequest);
	}
	
	private void initListView() {
		// A "0" start or end time means no reservation, and the notice then prompts the user to
		// book.
		if (sTime.equals("0") || eTime.equals("0")) {
			TV_notice.setText("  您还没有预定车辆，快去约车吧！");
		} else {
			// Keeps characters 5 to 15 of each formatted time, so Timestamp_to_String must return
			// at least 16 characters or substring throws.
			mTvTime.setText("从" + UtilsTools.Timestamp_to_String(sTime).substring(5, 16)
					+ "到" + UtilsTools.Timestamp_to_String(eTime).substring(5, 16));
			if (mCarList.size() > 0) {
				TV_notice.setText("  有车主回复，快来支付押金，开始租车吧！");				
			} else {
				TV_notice.setText("  还没车主回复您的请求，快去约车吧！");
			}
		}
		//如果得到的车辆列表小于15条，则不上拉去加载更多数据
		if (mCarList.size() < 15) {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		// A new adapter is built on each initial load and refresh, while load-more reuses it
		// through setDataList.
		mAdapter = new AdapterRenterReceived(mCarList, mContext);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Codes 8192 (initial load), 8209 (refresh) and 8212 (next page) come from the three request
	 * variants. Volley delivers their replies on the main thread, and this handler updates the
	 * list there.
	 */
	public Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {
			// 判断发送的消息
			super.handleMessage(msg);
			switch (msg.what) {
			case 8192:
				stopProgressDialog();
				initListView();
				break;
			case 8209:
				initListView();
				mListView.onRefreshComplete();
				break;
			case 8212:
				// Relies on mAdapter having been created by an earlier 8192 or 8209 pass.
				mAdapter.setDataList(mCarList);
				mListView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.my_re_order:
			Intent mIntent = new Intent(mContext, OrderManageActivity.class);
			mIntent.putExtra("Role", SysConfig.RENTER);
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.my_re_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent mIntent = new Intent(mContext, CarDetailNewActivity.class);
		// Uses the row id (arg3), not the position, as the index into mCarList. This works only if
		// the adapter's getItemId returns the list index.
		mIntent.putExtra("cid", mCarList.get((int)arg3).cid);
		mIntent.putExtra("for_pay", true);
		mIntent.putExtra("broadcast_id", mCarList.get((int)arg3).id);
		// No onActivityResult is defined here; coming back from the detail screen triggers
		// onResume, which reloads the list.
		startActivityForResult(mIntent, 4144);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Written by getRenterReserve and read by initListView; a reply that lacks these keys leaves
	 * the previous values in place.
	 */
	public String sTime = "";
	public String eTime = "";
	
	/**
	 * Returns null when the reply has no "list" key or cannot be parsed; an empty "list" array
	 * gives an empty list instead. If any car lacks one of the required keys, getX throws and the
	 * whole reply yields null.
	 */
	private ArrayList<CARINFO> getRenterReserve(String str) {
		try {
			JSONObject j = new JSONObject(str);
			if (j.has("start_time"))
				sTime = j.getString("start_time");
			if (j.has("end_time"))
				eTime = j.getString("end_time");

			if (j.has("list")) {
				ArrayList<CARINFO> carList = new ArrayList<CARINFO>();
				JSONArray info = j.getJSONArray("list");
				int L = info.length();
				for (int i = 0; i < L; i++) {
					JSONObject jsonObject = info.getJSONObject(i);
					CARINFO mcar = new CARINFO();
					mcar.distance = jsonObject.getLong("distance");
					mcar.cid = jsonObject.getString("cid");
					mcar.brand = jsonObject.getString("brand");
					mcar.category = jsonObject.getString("category");
					mcar.capacity = jsonObject.getInt("capacity");
					mcar.license = jsonObject.getString("license");
					mcar.gearbox = jsonObject.getInt("gearbox");
					mcar.price = jsonObject.getString("price");
					// The server's car_long, car_lati and cover_list_big fields are stored as lon,
					// lat and img_cover.
					mcar.lon = jsonObject.getDouble("car_long");
					mcar.lat = jsonObject.getDouble("car_lati");
					mcar.position = jsonObject.getString("position");
					mcar.limit_of_num = jsonObject.getString("limit_of_num");
					mcar.img_cover = jsonObject.getString("cover_list_big");
					mcar.id = jsonObject.getString("id");
					carList.add(mcar);
				}
				return carList;
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void onResume() {
		super.onResume();
		// Reloads on every return to this screen, including the return from the car detail screen.
		initData();
	};
	
	private void startProgressDialog() {

		// If a dialog is already showing it is reused rather than stacked.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
