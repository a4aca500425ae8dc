/*
 * Shows the signed-in user's bank cards in a list and opens the add-card screen. The card list is
 * fetched in onResume, so it loads on first display and again on every return, including after
 * adding a card. Each response is parsed into mCardList; a non-empty result goes to an adapter
 * that is built once and then refilled. An empty result shows only the server's errormsg, if the
 * body has one.
 */
package cn.dalrinex;

import adapter.AdapterCard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARD;

import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

import widget.CustomListView;

/**
 * 我的银行卡
 */
public class UserFinanceCardListActivity extends Activity implements View.OnClickListener {

	private Context mContext; // 上下文
	private APP mApp; // Application
	private RequestQueue mQueue; // 网络请求队列
	private String TAG = "dalrinex"; // 日志标识

	private CustomListView mListView; // 银行卡列表
	private AdapterCard mAdapter; // 列表适配器
	/**
	 * Replaced as a whole by each non-empty response; it stays null until the first response
	 * arrives.
	 */
	private ArrayList<CARD> mCardList; // 列表数据源

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_finance_card_list);
		mApp = (APP) this.getApplication();
		// This queue is also handed to AdapterCard, so list rows can send their own requests
		// through it.
		mQueue = Volley.newRequestQueue(mContext);

		// init viewes
		mListView = (CustomListView) findViewById(R.id.user_fin_card_list_listview);

		findViewById(R.id.user_fin_card_list_back).setOnClickListener(this);
		findViewById(R.id.user_fin_card_list_add_card_tv).setOnClickListener(
				this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}

	/**
	 * 监听点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_fin_card_list_back: // back up
			finish();
			this.overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;

		case R.id.user_fin_card_list_add_card_tv: // 添加银行卡
			// Returning from this screen triggers onResume, which reloads the list so a newly
			// added card shows up.
			startActivity(new Intent(mContext, UserFinanceAddActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;

		default:
			break;
		}
	}

	/**
	 * WEB接口 获取用户的银行卡信息列表
	 */
	private void API_user_userbanklist() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(
				SysConfig.APIhost + "/user/userbanklist?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mCardList = APPTools.getCardList(response);
						// An empty list stands for both "no cards" and "response could not be
						// parsed". In that case the list view keeps whatever it showed before.
						if (mCardList.size() > 0) {
							// The adapter is created on the first non-empty response; later
							// responses only swap its data through setDataList.
							if (mAdapter != null) {
								mAdapter.setDataList(mCardList);
							} else {
								mAdapter = new AdapterCard(mCardList,
										mContext, mApp, mQueue);
								mListView.setAdapter(mAdapter);
							}
						} else { // 列表为空或解析出错
							try {
								// The body is parsed again only to look for an errormsg key. A
								// body that is not JSON is logged and ignored, so the user sees no
								// message.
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
						// Any Volley failure, such as no connection, a timeout or a server error
						// status, reaches the user as the same generic network-error dialog.
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		// Add the request to the RequestQueue.
		mQueue.add(stringRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This request runs on every resume, including the first one right after onCreate.
		API_user_userbanklist(); // 加载银行卡信息
	}

}
