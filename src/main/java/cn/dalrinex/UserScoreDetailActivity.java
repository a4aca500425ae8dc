/*
 * Shows the signed-in user's score total and a list of score records that is fetched once when the
 * screen opens. onCreate calls initActivity, which binds views and click handlers, writes the
 * score from the cached user and then requests the records. The response callback stores them in
 * mScoreList and posts 256 to myHandler, which attaches an AdapterScore. Back, the shop button and
 * the system back key all close the screen with the same slide transition, while help opens a web
 * page.
 */
package cn.dalrinex;

import adapter.AdapterScore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.SCROE;

import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshListView;

import tools.UtilsTools;

public class UserScoreDetailActivity extends Activity implements View.OnClickListener {
	private APP mApp;
	private Context mContext;
	private String TAG = "dalrinex";
	private RequestQueue mQueue;
	private ArrayList<SCROE> mScoreList;
	private PullToRefreshListView user_coupon_de_list;
	private AdapterScore mAdapter;
	private ImageView user_coupon_de_back, user_coupon_de_help;
	@SuppressWarnings("unused")
	private boolean isFromLeft = false;
	@SuppressWarnings("unused")
	private String mPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_score_detail);
		initActivity();
	}

	private void initActivity() {
		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		user_coupon_de_back = (ImageView) findViewById(R.id.user_coupon_de_back);
		user_coupon_de_help = (ImageView) findViewById(R.id.user_coupon_de_help);
		user_coupon_de_list = (PullToRefreshListView) findViewById(R.id.user_coupon_de_list);
		user_coupon_de_back.setOnClickListener(this);
		user_coupon_de_help.setOnClickListener(this);
		mScoreList = new ArrayList<SCROE>();
		((TextView) findViewById(R.id.user_coupon_de_score)).setText("积分   " + mApp.mUser.score);
		findViewById(R.id.user_coupon_de_shop).setOnClickListener(this);
		initData();
	}

	private void initData() {
		API_user_score();
	}

	/**
	 * Called only from myHandler on 256, after mScoreList has been replaced by a non-empty parsed
	 * list.
	 */
	private void initList() {
		mAdapter = new AdapterScore(mScoreList, mContext);
		user_coupon_de_list.setAdapter(mAdapter);
	}

	/**
	 * Only 256 is acted on; 257, posted for an empty result, falls to default and leaves the list
	 * without an adapter.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:
				initList();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void API_user_score() {
		// GET with uid in the query string. A non-empty parse posts 256; otherwise the server's
		// errormsg is shown when present and 257 is posted.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/score?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						Message message = new Message();
						mScoreList = APPTools.getScoreList(response);
						if (mScoreList.size() > 0) {
							message.what = 256;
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
							message.what = 257;
						}
						myHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are only logged and no message is posted, so the list
						// stays without an adapter.
						Log.e("TAG", error.getMessage(), error);
					}
				});
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_coupon_de_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_coupon_de_help:
			// Opens WebViewActivity with the help page address under the extra Url and a page
			// title under Title.
			startActivity(new Intent(mContext, WebViewActivity.class).putExtra("Url", "http://app.example/help/scoreAndVoucher")
					.putExtra("Title", "积分帮助"));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_coupon_de_shop:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike the message screen, super.onBackPressed is not called; finish plus the transition
		// closes the screen.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
