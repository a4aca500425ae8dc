/*
 * Shows the current rental order's details and fees, lets the renter pick a coupon and accept the
 * service terms, then pays through the UnionPay plugin and asks the server to start the order.
 * onResume reloads the order from the application object and clears any chosen coupon, so the
 * screen is rebuilt each time it returns to the foreground, including after the payment plugin
 * closes. Paying runs in order: the confirm button fetches a transaction number by POST, a handler
 * message launches the plugin with it, onActivityResult shows the result, and on success a second
 * POST starts the order before the activity finishes. Volley callbacks and run pass their results
 * to myHandler as message codes. The fields TN, mCoupon and mOrder carry state between these
 * steps.
 */
package cn.dalrinex;

import adapter.CustomBaseAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import constants.APP;
import constants.SysConfig;

import entity.COUPON;
import entity.ORDER;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

import widget.CustomListView;

public class RenterPaymentActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, Runnable {

	private Context mContext;

	private APP mApp;
	private String TAG = "dalrinex";
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	/**
	 * Read only by run; API_get_TN builds the same address itself.
	 */
	private static final String TN_URL = SysConfig.APIhost + "/order/gettn";

	/**
	 * 银联支付模式
	 */
	private final String mMode = "00";

	/**
	 * Transaction number from the last gettn reply, empty until one arrives; it is also sent as
	 * number to /order/start, so it must still hold the paid transaction when that call runs.
	 */
	private String TN = "";
	/**
	 * False shows the order read-only: the terms box is forced on, and the pay button and coupon
	 * row are hidden.
	 */
	private boolean ForPay;
	/**
	 * Reloaded from mApp.mOrder_current on every onResume; all fee displays and both POST bodies
	 * read it.
	 */
	private ORDER mOrder;
	/**
	 * Chosen coupon, or null for none; cleared by onResume and by tapping the coupon row, and read
	 * by both POST bodies.
	 */
	private COUPON mCoupon;

	private RequestQueue mQueue;
	/**
	 * Created only in StartPayment; myHandler dismisses it on each message it handles.
	 */
	private ProgressDialog mLoadingDialog = null;
	private TextView pay_lic;
	private CheckBox CB_lic;
	/**
	 * onItemClick indexes this list by row position, matching the adapter built from the same
	 * list.
	 */
	private ArrayList<COUPON> mCouponList;

	private Button mPaymentOk;

	// 优惠券 相关变量
	private LinearLayout mCouponLayout;
	private ImageView mCouponImg;
	private TextView mCouponTv;
	private CustomListView mListView;
	private CouponAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_renter_payment);
		initActivity();
	}

	/**
	 * 初始化组件
	 */
	private void initActivity() {
		// The application object carries the logged-in user and the current order between screens.
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		CB_lic = (CheckBox) findViewById(R.id.pay_checkbox);

		mCouponLayout = (LinearLayout) findViewById(R.id.renter_payment_layout);
		mCouponImg = (ImageView) findViewById(R.id.renter_payment_img);
		mCouponTv = (TextView) findViewById(R.id.renter_payment_coupon);

		mPaymentOk = (Button) findViewById(R.id.payment_ok);

		pay_lic = ((TextView) findViewById(R.id.pay_lic));
		pay_lic.setText(Html.fromHtml(getResources().getString(
				R.string.term_of_service)));
		pay_lic.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		pay_lic.setOnClickListener(this);
		mCouponLayout.setOnClickListener(this);
		CB_lic.setOnClickListener(this);
		mPaymentOk.setOnClickListener(this);
		findViewById(R.id.payment_back).setOnClickListener(this);
		findViewById(R.id.payment_help).setOnClickListener(this);

		mListView = (CustomListView) findViewById(R.id.renter_payment_list);
		mListView.setOnItemClickListener(this);
		ForPay = getIntent().getBooleanExtra("forPay", false);
	}

	/**
	 * 优惠券 适配器
	 */
	class CouponAdapter extends CustomBaseAdapter {

		public CouponAdapter(Context context, List<? extends Object> dataList) {
			super(context, dataList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Inflates a row only when no recycled view is given, and caches its TextView in the
			// tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = getInflater().inflate(
						R.layout.item_renter_payment_list, null);
				holder = new Holder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Rows show only the coupon title; every list item is cast to COUPON.
			holder.tv.setText(((COUPON) getDataList().get(position)).title);
			return convertView;
		}

		class Holder {
			TextView tv;

			public Holder(View view) {
				tv = (TextView) view.findViewById(R.id.item_renter_payment_tv);
			}
		}
	}

	/**
	 * API 接口获取优惠券列表
	 */
	private void API_getUserCouponList() {
		// Asks for the user's coupons that can be used for payment (forpay=1); mApp.mUser must be
		// set.
		String stringUrl = SysConfig.APIhost + "/user/usercoupon?uid="
				+ mApp.mUser.uid + "&forpay=1";
		StringRequest request = new StringRequest(stringUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mCouponList = APPTools.getUserCouponList(response);
						// Only a non-empty list makes the coupon row visible and sets a new
						// adapter; an empty list leaves both as they were.
						if (mCouponList.size() > 0) {
							mCouponLayout.setVisibility(View.VISIBLE);
							mAdapter = new CouponAdapter(mContext, mCouponList);
							mListView.setAdapter(mAdapter);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		mQueue.add(request);
	}

	/**
	 * 通知后台修改订单状态
	 */
	private void API_order_start() {
		String stringUrl = SysConfig.APIhost + "/order/start";
		StringRequest stringRequest = new StringRequest(Method.POST, stringUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						Message message = new Message();
						// Any reply text containing succ counts as success; otherwise the server's
						// errormsg is shown and code 257 is posted, which myHandler handles by
						// only closing the dialog.
						if (response.contains("succ")) {
							message.what = 256;
						} else {
							message.what = 257;
							JSONObject object;
							try {
								object = new JSONObject(response);
								String str = object.getString("errormsg");
								UtilsTools.MsgBox(mContext, str);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						myHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						// paid already: the order is started again until the server has it
						new AlertDialog.Builder(mContext).setTitle("网络错误")
								.setMessage("支付成功，订单尚未开始，请重试")
								.setCancelable(false)
								.setPositiveButton("重试", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										API_order_start();
									}
								}).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("oid", mOrder.oid);
				// The full pay_fee is sent here; a coupon goes separately as coupon_id.
				map.put("fee", mOrder.pay_fee + "");
				map.put("uid", mOrder.renter_id);
				map.put("number", TN);
				map.put("pay_type", "0");
				if (mCoupon != null) {
					map.put("coupon_id", mCoupon.id);
				}
				return map;
			}
		};

		mQueue.add(stringRequest);
	}

	/**
	 * 更新UI
	 */
	private void updateView() {

		// Each resume takes the current order again and drops the coupon choice, so the sum shown
		// starts at the undiscounted pay_fee.
		mOrder = mApp.mOrder_current;
		mCouponTv.setText("请选择代金券");
		mCoupon = null;

		if (ForPay) {
			CB_lic.setEnabled(true);
			findViewById(R.id.payment_ok).setVisibility(View.VISIBLE);
			// In pay mode, coupons are fetched again on every resume.
			API_getUserCouponList();
		} else {
			CB_lic.setChecked(true);
			CB_lic.setEnabled(false);
			findViewById(R.id.payment_ok).setVisibility(View.GONE);
			mCouponLayout.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.payment_car_brand)).setText(mOrder.brand
				+ " " + mOrder.category);
		((TextView) findViewById(R.id.payment_car_lic))
				.setText(mOrder.license);
		((TextView) findViewById(R.id.pay_starttime))
				.setText(UtilsTools.Timestamp_to_String(mOrder.start_time + ""));
		((TextView) findViewById(R.id.pay_endtime))
				.setText(UtilsTools.Timestamp_to_String(mOrder.end_time + ""));
		((TextView) findViewById(R.id.pay_insurer_cost)).setText(mOrder.insurance_fee+"");
		((TextView) findViewById(R.id.pay_insurer)).setText(mOrder.insurance
				+ "  ");
		((TextView) findViewById(R.id.pay_deposit)).setText(mOrder.margin + "");
		((TextView) findViewById(R.id.pay_sum)).setText(mOrder.pay_fee + "");
		((TextView) findViewById(R.id.pay_count)).setText(mOrder.rent_fee + "");

		int day = 0;
		// Whole hours; leftover seconds are dropped, so 5400 s gives 1 hour.
		int hours = (int) (mOrder.alltime / 3600);
		// E.g. alltime 93600 s gives 26 hours, shown as 1 day 2 hours; under 24 hours the day
		// stays 0.
		if (hours >= 24) {
			day = hours / 24;
			hours = hours % 24;
		}
		((TextView) findViewById(R.id.pay_day)).setText(day + "");
		((TextView) findViewById(R.id.pay_hours)).setText(hours + "");

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.payment_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.payment_help:
			startActivity(new Intent(mContext, WebViewActivity.class)
					.putExtra("Url", "http://rental.example/help/orderHelp")
					.putExtra("Title", "订单帮助"));
			break;
		// Tapping the coupon row clears the choice, restores the full sum and toggles the list;
		// the arrow image is shown when the list opens and is hidden only by picking an item.
		case R.id.renter_payment_layout:
			mCouponTv.setText("请选择代金券");
			mCoupon = null;
			((TextView) findViewById(R.id.pay_sum)).setText(mOrder.pay_fee
					+ "");
			if (mListView.getVisibility() == View.VISIBLE) {
				mListView.setVisibility(View.GONE);
			} else {
				mCouponImg.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pay_lic:
			startActivity(new Intent(mContext, WebViewActivity.class)
					.putExtra("Url", "http://rental.example/regulation/serviceRules")
					.putExtra("Title", "约车服务条款"));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.payment_ok:
			// Payment starts only while the terms box is checked.
			if (CB_lic.isChecked() == true) {
				/*
				 * 支付过程中禁用支付按钮，支付结果返回后再恢复
				 */
				mPaymentOk.setEnabled(false);
				// The greyed button stays disabled until myHandler reports a gettn failure or
				// onActivityResult receives data.
				mPaymentOk.setBackgroundColor(getResources().getColor(
						R.color.text));

				StartPayment();
			} else {
				UtilsTools.MsgBox(mContext, "需要您同意《约车服务条款》");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on each return, so the coupon choice is reset every time.
		this.updateView();
	}

	/**
	 * 获取交易流水后启动银联支付
	 */
	private void StartPayment() {
		// Indeterminate and modal until myHandler gets the gettn result.
		mLoadingDialog = ProgressDialog.show(mContext, "", "正在获取交易流水,请稍候...",
				true);
		API_get_TN();
	}

	/**
	 * 获取TN订单流水号
	 */
	private void API_get_TN() {

		// Posts the order id and amount to get a UnionPay transaction number; the reply must be
		// JSON with a tn field.
		String stringUrl = SysConfig.APIhost + "/order/gettn";
		StringRequest stringRequest = new StringRequest(Method.POST, stringUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						Message message = new Message();
						try {
							JSONObject json = new JSONObject(response);
							// A missing tn throws and posts code 6; an empty tn passes here and is
							// rejected by case 5.
							TN = json.getString("tn");
							message.what = 5;
						} catch (JSONException e) {
							e.printStackTrace();
							message.what = 6;
						}
						myHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						JSONObject object;
						try {
							// If the error text is not JSON with errormsg, only case 6's generic
							// message appears.
							object = new JSONObject(error.toString());
							String str = object.getString("errormsg");
							UtilsTools.MsgBox(mContext, str);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						myHandler.sendEmptyMessage(6);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("orderNumber", mOrder.oid);
				// E.g. pay_fee 500 and rent_fee 300: a 100 coupon gives 400, and a 350 coupon is
				// capped at the rent, giving 200, the same sum onItemClick displays.
				double money_sum = mOrder.pay_fee;
				if (mCoupon != null) {
					int couponValue = mCoupon.face_value;
					if (couponValue >= mOrder.rent_fee) {
						money_sum -= mOrder.rent_fee;
					} else {
						money_sum -= couponValue;
					}
				}
				map.put("orderAmount", money_sum + "");
				map.put("orderDescription", "约车-您身边的汽车共享租赁平台");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Built during construction on the main thread, so its messages and UI updates run there.
	 * Codes: 5 TN ready, 6 TN failed, 256 order started, 1024 TN read by run.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mLoadingDialog.isShowing())
				mLoadingDialog.dismiss();
			switch (msg.what) {
			case 5: // 获取TN成功
				// An empty TN re-enables the pay button instead of launching the plugin.
				if (TN.length() < 1) {
					UtilsTools.MsgBox(mContext, "无效的交易流水,请重试!");
					mPaymentOk.setEnabled(true);
					mPaymentOk.setBackgroundColor(getResources().getColor(R.color.main));
					break;
				} else {

					// Launches the UnionPay plugin in mode mMode; its outcome returns through
					// onActivityResult as a pay_result extra.
					UPPayAssistEx.startPayByJAR(RenterPaymentActivity.this,
							PayActivity.class, null, null, TN, mMode);
				}
				break;
			case 6:
				UtilsTools.MsgBox(mContext, "获取交易流水失败,请重试!");
				mPaymentOk.setEnabled(true);
				mPaymentOk.setBackgroundColor(getResources().getColor(R.color.main));
				break;
			case 256:
				// Hands result code 0x2005 to the launching activity and closes this screen.
				setResult(0x2005);
				finish();
				break;
			case 1024:
				// An empty or missing tn does nothing.
				if (msg.obj == null || ((String) msg.obj).length() == 0) {
				} else {
					String tn = (String) msg.obj;
					UPPayAssistEx.startPayByJAR(RenterPaymentActivity.this,
							PayActivity.class, null, null, tn, mMode);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void run() {
		// Reads the whole TN_URL reply byte by byte and takes it as the transaction number; any
		// exception leaves tn null, which case 1024 ignores.
		String tn = null;
		InputStream inputStream = null;
		try {
			String url = TN_URL;
			URL myURL = new URL(url);
			URLConnection ucon = myURL.openConnection();
			// Only the connect step is limited to 30 seconds; no read timeout is set.
			ucon.setConnectTimeout(30000);
			inputStream = ucon.getInputStream();
			int i = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			while ((i = inputStream.read()) != -1) {
				baos.write(i);
			}

			tn = baos.toString();
			inputStream.close();
			baos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		Message msg = new Message();
		msg.what = 1024;
		msg.obj = tn;
		myHandler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The chosen coupon is later used for the gettn amount and the order start call.
		mCoupon = mCouponList.get(position);
		mCouponTv.setText(mCoupon.title);
		// as the amount asked of UnionPay: the coupon pays off at most the rent
		if (mOrder.rent_fee > mCoupon.face_value) {
			((TextView) findViewById(R.id.pay_sum)).setText((mOrder.pay_fee - mCoupon.face_value)
					+ "");
		} else {
			((TextView) findViewById(R.id.pay_sum)).setText((mOrder.pay_fee - mOrder.rent_fee) + "");
		}
		// Picking a coupon closes the list and its arrow image.
		mListView.setVisibility(View.GONE);
		mCouponImg.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent returns here and leaves the pay button disabled.
		if (data == null) {
			return;
		}

		mPaymentOk.setEnabled(true);
		mPaymentOk.setBackgroundColor(getResources().getColor(R.color.main));

		String msg = "";

		/*
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		final String payResult = data.getExtras().getString("pay_result");
		// onResume (after this) clears mCoupon; the coupon the amount was discounted by is kept here
		final COUPON payCoupon = mCoupon;
		// A value other than the three below leaves msg empty.
		if (payResult.equalsIgnoreCase("success")) {
			msg = "支付成功，已生成订单，请到我的租车订单中查看！";
		} else if (payResult.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (payResult.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setCancelable(false);
		// The dialog cannot be cancelled, so the order is started only after the user confirms a
		// success.
		builder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (payResult.equalsIgnoreCase("success")) {
							// Cleared before starting the order.
							mApp.isBroadcasting = false;
							mCoupon = payCoupon;
							API_order_start();
						}
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// Uses the same closing animation as the header's back button.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
