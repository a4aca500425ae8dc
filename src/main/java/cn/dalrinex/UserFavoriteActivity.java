/*
 * Lists the user's favourited cars, queried with the app's stored location, and lets the user
 * reload, page through, open or delete them. onCreate shows a progress dialog and sends the first
 * request; pull-down reloads page 1 and pull-up appends the next page. Every Volley callback
 * reports by a message code to mHandler, which touches the adapter, the dialog and the pull mode.
 * mCarInfoList is the one shared list: the adapter holds it, refreshes clear and refill it in
 * place, pages append to it, and deletes remove from it by index. Returning from a car detail
 * screen reloads page 1.
 */
package cn.dalrinex;

import adapter.AdapterCarMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class UserFavoriteActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private  String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	
	private RequestQueue mQueue;
	
	private PullToRefreshListView mListView;
	private ArrayList<CARINFO> mCarInfoList;
	private AdapterCarMain mAdapter;
	/**
	 * Static, so it is shared by every instance of this activity and reset to 1 in onCreate and on
	 * each pull-down.
	 */
	private static int mPage = 1;
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_favorite);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		mCarInfoList = new ArrayList<CARINFO>();
		
		findViewById(R.id.user_favorite_back).setOnClickListener(this);
		
		mListView = (PullToRefreshListView) findViewById(R.id.user_favorite_list);
		// Both directions start enabled; the labels set next change only the bottom (pull-up)
		// layout, since the first proxy flag excludes the start.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always restarts from page 1, so a later pull-up asks for page 2 again.
				mPage = 1;
				API_user_favorite_refresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mPage++;
				API_user_favorite_more();
			}
		});
		
		mListView.setOnItemClickListener(this);
		mListView.setScrollingWhileRefreshingEnabled(false);
		
		// Long clicks are attached to the inner ListView, which the pull-to-refresh wrapper holds.
		ListView actualListView = mListView.getRefreshableView();
		actualListView.setOnItemLongClickListener(this);
		
		// The dialog opened here is closed only by message 5 or 6, both sent by API_user_favorite.
		mPage = 1;
		startProgressDialog();
		API_user_favorite();
	}
	
	private void API_user_favorite() {
		final StringRequest stringRequest = new StringRequest(SysConfig.APIhost+ "/user/favorite?uid="+mApp.mUser.uid+ 
				"&long="+mApp.mLocation.lon+ "&lat="+mApp.mLocation.lat, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// Replaces the list without a null check, so getMyCarFavList must return a list
				// even on error. An empty list sends 6, which closes the progress dialog and leaves
				// only pull-down, whose success (259) attaches the adapter.
				mCarInfoList = APPTools.getMyCarFavList(response);
				if (mCarInfoList.size() > 0) {
					mHandler.obtainMessage(5).sendToTarget();
				} else {
					mHandler.obtainMessage(6).sendToTarget();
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
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				// This failure sends 6 as an empty list does, closing the progress dialog opened
				// in onCreate.
				UtilsTools.MsgBox(mContext, "网络错误");
				mHandler.obtainMessage(6).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}
	
	private void API_user_favorite_refresh() {
		// Same query as the first load plus page; used for pull-down and after returning from the
		// detail screen.
		final StringRequest stringRequest = new StringRequest(SysConfig.APIhost+ "/user/favorite?uid="+mApp.mUser.uid+ 
				"&long="+mApp.mLocation.lon+ "&lat="+mApp.mLocation.lat+ "&page="+mPage,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				ArrayList<CARINFO> list = APPTools.getMyCarFavList(response);
				if (list.size() > 0) {
					// Cleared and refilled in place rather than replaced, so the adapter's
					// reference stays valid.
					if(mCarInfoList.size()>0){
						mCarInfoList.clear();
					}
					mCarInfoList.addAll(list);
					mHandler.obtainMessage(259).sendToTarget();
				} else {
					// An empty reload (260) keeps the old items on screen and leaves the pull mode
					// as it was.
					mHandler.obtainMessage(260).sendToTarget();
				}
			}}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				mHandler.obtainMessage(261).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}
	
	private void API_user_favorite_more() {
		// For example, with 20 items and mode BOTH, a pull-up sets mPage to 2; 10 results make 30
		// items (262), while an empty page 3 sends 263 and leaves only pull-down.
		final StringRequest stringRequest = new StringRequest(SysConfig.APIhost+ "/user/favorite?uid="+mApp.mUser.uid+ 
				"&long="+mApp.mLocation.lon+ "&lat="+mApp.mLocation.lat+ "&page="+mPage,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				ArrayList<CARINFO> list = APPTools.getMyCarFavList(response);
				if (list.size() > 0) {
					mCarInfoList.addAll(list);
					mHandler.obtainMessage(262).sendToTarget();
				} else {
					mHandler.obtainMessage(263).sendToTarget();
				}
			}}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				mHandler.obtainMessage(264).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}
	
	private void initListView(){
		if (mCarInfoList.size() == 0) {
			UtilsTools.MsgBox(mContext, "暂无数据");
		}
		// Fewer than 15 items disables pull-up; 15 or more allows both directions.
		if (mCarInfoList.size() < 15) {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		mAdapter = new AdapterCarMain(mCarInfoList, mContext);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_favorite_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checks only the request code, so any return from the detail screen, with any result,
		// reloads page 1.
		if (requestCode == 4960) {
			mPage = 1;
			API_user_favorite_refresh();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id, not the position, is used as the index into mCarInfoList.
		int index = (int) id;
		Intent mIntent = new Intent(mContext, CarDetailNewActivity.class);
		mIntent.putExtra("cid", mCarInfoList.get(index).cid);
		startActivityForResult(mIntent, 4960);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		final int index = (int) id;
		// The cid is read before the dialog opens, so the delete request targets the car that was
		// pressed.
		final String cid = mCarInfoList.get(index).cid;
		new AlertDialog.Builder(mContext).setMessage("删除此收藏车辆吗")
			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					API_user_favoritedel(cid, view, index);
				}
			})
			.setNegativeButton("取消", null)
			.setCancelable(false)
			.show();
		// Returning true consumes the long press, so it is not also handled as an item click.
		return true;
	}
	
	private void API_user_favoritedel(final String cid, final View view, final int position) {
		// POST form with uid and cid from getParams; the success path passes the list index on so
		// the row can be removed locally without reloading.
		final StringRequest stringRequest = new StringRequest(Request.Method.POST, SysConfig.APIhost + "/user/favoritedel",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						Log.i(TAG, response);
						// Success is judged by the substring "succ" anywhere in the body, not by
						// parsing JSON.
						if (response.contains("succ")) {
							// arg1 carries the list index and obj the row view, read back by case
							// 17.
							mHandler.obtainMessage(17, position, 0, view).sendToTarget();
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
							mHandler.obtainMessage(18).sendToTarget();
						}}}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					Log.e("TAG", error.getMessage(), error);
					mHandler.obtainMessage(19).sendToTarget();
		        }}) {
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				
				map.put("uid", mApp.mUser.uid);
				map.put("cid", cid);
				
				return map;
			};
		};
		mQueue.add(stringRequest);
	}
	
	private void removeListItem(View rowView, int position) {
		// Removes by index in mCarInfoList, so the index must still match the list at the time the
		// reply arrives.
		mCarInfoList.remove(position);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Codes: 5/6 first load, 17 to 19 delete, 259 to 261 pull-down reload, 262 to 264 pull-up
	 * page.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				stopProgressDialog();
				initListView();
				break;
			case 6:
				stopProgressDialog();
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			case 17:
				int pos = msg.arg1;
				View view = (View) msg.obj;
				removeListItem(view, pos);
				break;
			case 18:
				Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				break;
			case 19:
				Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				break;
			case 259:
				if (mCarInfoList.size() == 0) {
					UtilsTools.MsgBox(mContext, "暂无更多数据");
				}
				// The adapter may not exist yet if the first load ended with 6, so a successful
				// reload attaches a new one.
				if(mAdapter != null){
					mAdapter.setDataList(mCarInfoList);
				}else{
					mAdapter = new AdapterCarMain(mCarInfoList, mContext);
					mListView.setAdapter(mAdapter);
				}
				mListView.onRefreshComplete();
				// Repeats initListView's 15-item rule after every successful reload.
				if (mCarInfoList.size() < 15) {
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
				break;
			case 260:
			case 261:
				mListView.onRefreshComplete();
				break;
			case 262:
				mAdapter.setDataList(mCarInfoList);
				mListView.onRefreshComplete();
				break;
			case 263:
			case 264:
				mListView.onRefreshComplete();
				// An empty page or error ends paging until a pull-down resets mPage and restores
				// both directions on a full reload.
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onBackPressed() {
		// The superclass call already finishes the activity; the extra steps here add the
		// slide-out transition.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void startProgressDialog() {
		// A new dialog is created after each stop, because stopProgressDialog clears the field.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field makes a second stop do nothing.
			progressDialog = null;
		}
	}
}
