/*
 * Shows the signed-in user's messages in a pull-to-refresh list that loads page by page from the
 * server. A tap marks a message read, and a long press deletes it after the user confirms.
 * onCreate wires the list and loads page one through initData. A pull-down resets the page and
 * reloads, and a pull-up advances the page and appends. Every network callback posts a numbered
 * message to myHandler, which does the list, adapter and dialog work: 256–264 cover loading and
 * 17–19 cover deletion. The click and delete handlers index mMsglist directly, so it must stay in
 * step with what the adapter shows.
 */
package cn.dalrinex;

import adapter.AdapterMsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.MESSAGE;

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

public class UserMsgCenterActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	private Context mContext;
	private APP mApp;
	private String TAG = "dalrinex";
	/**
	 * Static, so the page number is shared by every instance and outlives this screen. onCreate
	 * and a pull-down set it back to 1.
	 */
	private static int mPage = 1;
	private ArrayList<MESSAGE> mMsglist;
	private PullToRefreshListView mListView;
	private RequestQueue mQueue;
	private AdapterMsg mAdapterMsg;
	/**
	 * Created lazily by startProgressDialog and set back to null by stopProgressDialog once it has
	 * been dismissed.
	 */
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_msg_center);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		mMsglist = new ArrayList<MESSAGE>();
		mListView = (PullToRefreshListView) findViewById(R.id.user_msg_center_list);
		// BOTH is provisional here; initList and the refresh handling narrow it to pull-down only
		// when a page comes back short.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (false, true) proxy is the end-of-list loader, so these labels apply only to the
		// pull-up gesture.
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在载入");
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mPage = 1;
						API_user_message_refresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page advances before the request is built, so the URL carries the
						// new number: after page 1, a pull-up asks for page=2.
						mPage++;
						API_user_message_more();
					}
				});
		mListView.setScrollingWhileRefreshingEnabled(false);
		mListView.setOnItemClickListener(this);
		// Long clicks are set on the inner ListView from getRefreshableView, while item clicks are
		// set on the wrapper.
		mListView.getRefreshableView().setOnItemLongClickListener(
				UserMsgCenterActivity.this);
		findViewById(R.id.user_msg_center_back).setOnClickListener(this);
		findViewById(R.id.user_msg_center_del).setOnClickListener(this);
		// Resets the shared static page, so reopening the screen starts at page 1 whatever an
		// earlier instance left there.
		mPage = 1;
		initData();
	}

	/**
	 * Builds a new adapter over the current mMsglist and decides whether load-more is offered. A
	 * page counts as full at 15 items. With 12 messages the mode becomes PULL_FROM_START and
	 * pull-up is hidden; with 15 or more both directions stay on. An empty list also shows a
	 * notice before the empty adapter is set.
	 */
	private void initList() {
		if (mMsglist.size() == 0) {
			UtilsTools.MsgBox(mContext, "暂无数据");
		}
		if (mMsglist.size() < 15) {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
		}
		mAdapterMsg = new AdapterMsg(mMsglist, mContext);
		mListView.setAdapter(mAdapterMsg);
	}

	/**
	 * myHandler closes this dialog on codes 256, 257 and 258, which covers success, an empty
	 * result and a network error of the first load.
	 */
	private void initData() {
		startProgressDialog();
		API_user_message();
	}

	/***
	 * 获取消息API
	 */
	private void API_user_message() {
		// Initial load. The parsed result replaces mMsglist outright, which is why initList builds
		// a new adapter rather than reusing one. A non-empty list posts 256. An empty one shows
		// the server's errormsg if the body has it and posts 257. A transport error posts 258.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/message?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mMsglist = APPTools.getMsgList(response);
						if (mMsglist.size() > 0) {
							myHandler.obtainMessage(256).sendToTarget();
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
							myHandler.obtainMessage(257).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						myHandler.obtainMessage(258).sendToTarget();
					}
				});
		mQueue.add(stringRequest);
	}

	/***
	 * 刷新消息API
	 */
	private void API_user_message_refresh() {
		// Pull-down refresh, with mPage at 1. Unlike the initial load, it clears and refills the
		// existing mMsglist in place. An empty result keeps the old rows and posts 260, an error
		// posts 261, and success posts 259.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/message?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<MESSAGE> list = APPTools
								.getMsgList(response);
						if (list.size() > 0) {
							if (mMsglist.size() > 0) {
								mMsglist.clear();
							}
							mMsglist.addAll(list);
							myHandler.obtainMessage(259).sendToTarget();
						} else {
							myHandler.obtainMessage(260).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						myHandler.obtainMessage(261).sendToTarget();
					}
				});
		mQueue.add(stringRequest);
	}

	/***
	 * 更多消息API
	 */
	private void API_user_message_more() {
		// Load-more appends the next page to mMsglist and posts 262. An empty page (263) or an
		// error (264) ends paging by turning pull-up off.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/message?uid=" + mApp.mUser.uid + "&page=" + mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						ArrayList<MESSAGE> list = APPTools
								.getMsgList(response);
						if (list.size() > 0) {
							mMsglist.addAll(list);
							myHandler.obtainMessage(262).sendToTarget();
						} else {
							myHandler.obtainMessage(263).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						myHandler.obtainMessage(264).sendToTarget();
					}
				});
		mQueue.add(stringRequest);
	}

	/***
	 * 标记已阅读消息
	 * 
	 * @param mId
	 *            消息ID
	 */
	private void API_user_messagereaded(final String mId) {
		// Marks one message read by POSTing uid and id as form fields, and judges success by the
		// body containing the substring succ. Codes 7 and 8 have no case in myHandler, so neither
		// outcome changes the screen.
		StringRequest stringRequest = new StringRequest(Method.POST,
				SysConfig.APIhost + "/user/messagereaded",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ")) {
							myHandler.obtainMessage(7).sendToTarget();
						} else {
							myHandler.obtainMessage(8).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						myHandler.obtainMessage(8).sendToTarget();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley encodes this map as the form body of the POST.
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("id", mId);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's adapter id, not its position, is used as the index into mMsglist, so the two
		// must line up for the right message to be marked.
		int index = (int) id;
		String mId = mMsglist.get(index).getId();
		API_user_messagereaded(mId);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// Index and id are captured before the dialog opens and passed through the delete request,
		// so the success message removes the same entry.
		final int index = (int) id;
		final String mId = mMsglist.get(index).getId();
		new AlertDialog.Builder(mContext)
				.setMessage("删除此消息吗")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						API_message_del(mId, view, index);
					}
				}).setNegativeButton("取消", null).setCancelable(false).show();
		// Returning true consumes the long press, so no item click is also delivered for it.
		return true;
	}

	/**
	 * rowView is not read here; only the index decides which entry leaves mMsglist.
	 */
	private void removeListItem(View rowView, final int index) {
		mMsglist.remove(index);
		mAdapterMsg.notifyDataSetChanged();
	}

	/**
	 * Central dispatcher for every request outcome, so all list, adapter and dialog changes happen
	 * in one place on the looper the Handler was created on.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 256:
				stopProgressDialog();
				initList();
				break;
			case 257:
			case 258:
				stopProgressDialog();
				UtilsTools.MsgBox(mContext, "获取车辆列表失败");
				// After a failed first load only pull-down stays available, which leaves the user
				// a way to retry.
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			case 259:
				if (mMsglist.size() == 0) {
					UtilsTools.MsgBox(mContext, "未获取到数据");
				}
				// The adapter is still null when the first load failed, so a successful refresh
				// creates it here instead of updating it.
				if (mAdapterMsg != null) {
					mAdapterMsg.setDataList(mMsglist);
				} else {
					mAdapterMsg = new AdapterMsg(mMsglist, mContext);
					mListView.setAdapter(mAdapterMsg);
				}
				mListView.onRefreshComplete();
				// Same 15-item rule as initList: a refreshed first page shorter than 15 hides
				// pull-up.
				if (mMsglist.size() < 15) {
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					mListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
				break;
			case 260:
			case 261:
				mListView.onRefreshComplete();
				UtilsTools.MsgBox(mContext, "刷新失败");
				break;
			case 262:
				// The new rows are already appended to mMsglist, and setDataList hands the grown
				// list to the adapter.
				mAdapterMsg.setDataList(mMsglist);
				mListView.onRefreshComplete();
				break;
			case 263:
			case 264:
				mListView.onRefreshComplete();
				mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			// Delete succeeded: arg1 carries the list index and obj the row view, both packed by
			// API_message_del.
			case 17:
				int index = msg.arg1;
				View view = (View) msg.obj;
				removeListItem(view, index);
				break;
			case 18:
			case 19:
				UtilsTools.MsgBox(mContext, "消息删除失败");
				break;
			default:
				break;
			}
		}
	};

	private void API_message_del(final String mId, final View view,
			final int index) {
		// Deletes one message by POSTing uid and id. A body containing succ posts 17 with the
		// index and view. Otherwise any errormsg is shown and 18 follows, and transport errors
		// post 19.
		StringRequest stringRequest = new StringRequest(Method.POST,
				SysConfig.APIhost + "/user/messagedel",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ")) {
							myHandler.obtainMessage(17, index, 0, view)
									.sendToTarget();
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
							myHandler.obtainMessage(18).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						myHandler.obtainMessage(19).sendToTarget();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("id", mId);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_msg_center_back:
			finish();
			break;
		default:
			break;
		}
	}

	/***
	 * 开启加载对话框
	 */
	private void startProgressDialog() {
		// A dialog is reused only while the field holds one; after stopProgressDialog nulls it,
		// the next call builds and labels a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/***
	 * 关闭加载对话框
	 */
	private void stopProgressDialog() {
		// The field is cleared only when the dialog was showing, so a dialog that was created but
		// is hidden is kept for reuse.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays a slide-in-left, slide-out-right transition as the screen closes.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
