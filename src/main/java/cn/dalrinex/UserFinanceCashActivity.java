/*
 * Shows, for each of three payout channels, the amount already withdrawn and the amount still
 * available. The calls run in order onCreate → initActivity → initData → API_user_balance. The
 * balance request's listener forwards the raw response to myHandler. The handler parses the
 * response and writes each channel's figures into that channel's pair of TextViews.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

/**
 * @Description
 *              我的提现（提现申请）
 */
public class UserFinanceCashActivity extends Activity implements
		View.OnClickListener {

	/** data */
	private Context mContext;
	private APP mApp; // Application
	private RequestQueue mQueue;
	private String TAG = "dalrinex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_finance_cash);

		initActivity();
	}

	private void initActivity() {
		mApp = (APP) this.getApplication();
		mContext = this;
		// The queue must exist before initData runs, because the balance request is added to it.
		mQueue = Volley.newRequestQueue(mContext);

		findViewById(R.id.user_fin_cash_bt_ok).setOnClickListener(this);
		findViewById(R.id.user_fin_cash_back).setOnClickListener(this);

		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		API_user_balance();
	}

	/**
	 * WEB接口 获取帐户余额
	 */
	private void API_user_balance() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/balance?uid=" + mApp.mUser.uid
				+ "&channel=1&channel=2&channel=3",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// The message keeps the default what of 0 and carries the response to the
						// handler, which shows each channel's figures.
						Message message = new Message();
						message.obj = response;
						myHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		// Add the request to the RequestQueue.
		mQueue.add(stringRequest);
	}

	/**
	 * @Description 消息处理中心
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: // 各渠道已提现、可提现金额
				try {
					// The response is expected to be a JSON object with a "list" array. A missing
					// key or malformed JSON throws JSONException, which is caught, and the
					// TextViews keep their layout text.
					JSONArray list = new JSONObject((String) msg.obj).getJSONArray("list");
					// These are parallel lookup tables indexed by channel minus one, so index 0 is
					// channel 1.
					int[] payed = { R.id.user_fin_cash_payed_1, R.id.user_fin_cash_payed_2, R.id.user_fin_cash_payed_3 };
					int[] useable = { R.id.user_fin_cash_useable_1, R.id.user_fin_cash_useable_2, R.id.user_fin_cash_useable_3 };
					for (int i = 0; i < list.length(); i++) {
						JSONObject jo = list.getJSONObject(i);
						// For example, an entry with channel 3 gives index 2, which selects
						// user_fin_cash_payed_3 and user_fin_cash_useable_3. Because of this, the
						// order of entries in the list does not matter.
						int channel = jo.getInt("channel") - 1;
						((TextView) findViewById(payed[channel])).setText(jo.getString("payed") + " 元");
						((TextView) findViewById(useable[channel])).setText(jo.getString("useable") + " 元");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// The back button only finishes the activity, without the slide animation that
		// onBackPressed plays.
		case R.id.user_fin_cash_back: // back
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The animation is set right after finish so the screen slides out to the right.
		finish();
		this.overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
}
