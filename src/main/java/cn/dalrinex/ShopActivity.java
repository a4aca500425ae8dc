/*
 * Shows the signed-in user's coupon list and score, and lets the user redeem an exchange code.
 * onCreate wires the views and calls initData, which sends a Volley GET for the coupons. The
 * response listener fills mShopCouponList and posts message 5 to myHandler, whose handler builds
 * the list adapter in initView. The exchange dialog stores the typed code in strExchangeCode
 * before API_exchangeCode sends it in a POST. Taps on other rows and buttons open detail, help,
 * login or other screens with slide animations.
 */
package cn.dalrinex;

import adapter.AdapterCouponShop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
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

import tools.AnimTools;
import tools.UtilsTools;

public class ShopActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, View.OnTouchListener {
	private String TAG = "carapp";
	private APP mApp;
	private Context mContext;
	private ImageView back, menu;
	private RequestQueue mQueue;
	/**
	 * Replaced as a whole by each coupon response; onItemClick indexes into it, so it must hold
	 * the same items the adapter shows.
	 */
	private ArrayList<COUPON> mShopCouponList;
	private ListView mListView;
	private boolean showBack;
	/**
	 * Side panel (common_left) that the shopMenu button and the left_* entries show or hide
	 * through AnimTools; both touch handlers hide it when it is visible.
	 */
	private RelativeLayout layout;
	private ImageView left_one, left_two, left_three, left_four;
	/**
	 * Written by the dialog's OK button just before API_exchangeCode runs, and read later by that
	 * request's getParams.
	 */
	private String strExchangeCode;
	private LinearLayout shop_convert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_shop);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		mShopCouponList = new ArrayList<>();
		showBack = true;
		layout = (RelativeLayout) findViewById(R.id.common_left);
		back = (ImageView) findViewById(R.id.shopBack);
		menu = (ImageView) findViewById(R.id.shopMenu);
		shop_convert = (LinearLayout) findViewById(R.id.shop_convert);
		back.setVisibility(View.VISIBLE);
		menu.setVisibility(View.GONE);
		back.setOnClickListener(this);
		findViewById(R.id.shop_detail).setOnClickListener(this);
		findViewById(R.id.shop_help).setOnClickListener(this);
		shop_convert.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.shop_list);
		mListView.setOnItemClickListener(this);
		// The list has no adapter until the coupon response arrives and message 5 is handled.
		initData();
	}

	/**
	 * Refreshes the score each time the screen comes to the front, so a score changed elsewhere
	 * shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.shop_score)).setText(mApp.mUser.score
				+ "");
	}

	private void initData() {
		API_user_coupon();
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views. Code 5 fills the list and 256 shows a success box and refreshes the score.
	 * Any other code, such as the 6 sent for an empty result, does nothing here.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				initView();
				break;
			case 256:
				UtilsTools.MsgBox(mContext, "兑换成功");
				((TextView) findViewById(R.id.shop_score)).setText(mApp.mUser.score + "");
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * With at least one coupon it shows them through AdapterCouponShop; with none it shows the
	 * shop_null placeholder and hides the list.
	 */
	private void initView() {
		if (mShopCouponList.size() > 0) {
			AdapterCouponShop mAdapter = new AdapterCouponShop(mShopCouponList,
					mContext);
			mListView.setAdapter(mAdapter);
		} else {
			findViewById(R.id.shop_null).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks only for page 1 of the user's coupons. A non-empty parsed list triggers message 5. An
	 * empty one triggers message 6, and the server's errormsg is shown if the body has one. A
	 * network failure shows a network-error box.
	 */
	private void API_user_coupon() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/coupon?uid=" + mApp.mUser.uid + "&page=1",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, "API_user_coupon  response" + response);
						mShopCouponList = APPTools.getShopCouponList(response);
						if (mShopCouponList.size() > 0) {
							myHandler.obtainMessage(5)
									.sendToTarget();
						} else {
							myHandler.obtainMessage(6)
									.sendToTarget();
							// The body is parsed again here only to look for errormsg; a body that
							// is not JSON is just logged.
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
					}
				});
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each panel entry hides the panel, opens its screen and finishes this one, so the shop
		// does not stay in the back stack.
		case R.id.left_one:
			AnimTools.viewHidden(layout);
			startActivity(new Intent(mContext, MainActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			finish();
			break;
		case R.id.left_two:
			AnimTools.viewHidden(layout);
			startActivity(new Intent(mContext, WebViewActivity.class).putExtra(
					"Url", SysConfig.discover + "?uid=" + mApp.mUser.uid)
					.putExtra("Title", "发现"));
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			finish();
			break;
		case R.id.left_three:
			AnimTools.viewHidden(layout);
			break;
		case R.id.left_four:
			// Without a login it opens LoginActivity and does not finish, so the user comes back
			// here afterwards.
			if (mApp.isLogin) {
				AnimTools.viewHidden(layout);
				startActivity(new Intent(mContext, RebateActivity.class));
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				finish();
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.shopMenu:
			if (!layout.isShown()) {
				AnimTools.viewShow(layout);
			} else {
				AnimTools.viewHidden(layout);
			}
			break;
		case R.id.shopBack:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.shop_detail:
			startActivity(new Intent(mContext, UserScoreDetailActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.shop_help:
			startActivity(new Intent(mContext, WebViewActivity.class)
					.putExtra("Url", "http://carapp.example/help/scoreAndVoucher")
					.putExtra("Title", "积分帮助"));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		// The dialog uses a custom layout with its own buttons, so each button dismisses the
		// Dialog returned by show().
		case R.id.shop_convert:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			@SuppressLint("InflateParams")
			View view = getLayoutInflater().inflate(
					R.layout.mdialog_exchange_code, null);
			builder.setView(view);
			final Dialog dialog = builder.show();
			final EditText dialogExchangeCodeET = (EditText) view
					.findViewById(R.id.dialogExchangeCodeET);
			view.findViewById(R.id.dialogExchangeCodeOkBtn)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							strExchangeCode = dialogExchangeCodeET.getText()
									.toString().trim();
							// A code that is blank after trimming keeps the dialog open and asks
							// for input. Otherwise the request is queued and the dialog closes.
							if (!TextUtils.isEmpty(strExchangeCode)) {
								API_exchangeCode();
								dialog.dismiss();
							} else {
								UtilsTools.MsgBox(mContext, "请输入兑换码");
							}
						}

					});
			view.findViewById(R.id.dialogExchangeCodeCancelBtn)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Posts uid and coupon_code as form fields. Any body containing the substring succ counts as
	 * success, and its msg is shown in a notice dialog. Any other body has its errormsg shown in a
	 * message box. A missing key throws JSONException, which is only logged. A network error is
	 * only logged.
	 */
	private void API_exchangeCode() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				SysConfig.APIhost + "/user/usecouponcode",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ")) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String msg = jsonObject.getString("msg");
								AlertDialog.Builder builder = new AlertDialog.Builder(
										mContext);
								@SuppressLint("InflateParams")
								View view = getLayoutInflater().inflate(
										R.layout.mdialog_notice, null);
								builder.setView(view);
								final Dialog dialog = builder.show();
								((TextView) view.findViewById(R.id.dialog_text))
										.setText(msg);
								view.findViewById(R.id.dialog_ok)
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							try {
								JSONObject jsonObject = new JSONObject(response);
								String msg = jsonObject.getString("errormsg");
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
				}) {
			// Volley calls this when it builds the request body, so strExchangeCode is read at
			// send time, not when the request is created.
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("uid", mApp.mUser.uid);
				map.put("coupon_code", strExchangeCode);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Receives only touches that no child view consumed. It hides an open panel and then keeps the
	 * default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (layout.isShown()) {
			AnimTools.viewHidden(layout);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returning false leaves the touched view free to handle the event as well.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (layout.isShown()) {
			AnimTools.viewHidden(layout);
		}
		return false;
	}

	/**
	 * Finishes with the reverse slide animation instead of the default exit.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * The row id, cast to int, is the index into mShopCouponList, so the adapter's ids must equal
	 * list positions. The coupon's id is passed on as couponId.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String couponId = mShopCouponList.get((int) id).id;
		startActivity(new Intent(mContext, UserCouponDetailAty.class).putExtra(
				"couponId", couponId));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

}
