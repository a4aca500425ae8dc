/*
 * Runs the payment step for one rental order: it shows the order's pay_fee and, when the user taps
 * the pay option, fetches a transaction number (tn) on a background thread and starts the UnionPay
 * plugin with it. The fetch thread (run) hands its result to mHandler, whose callback is this
 * activity's handleMessage; that method closes the loading dialog and either reports failure or
 * launches the plugin. The plugin's outcome comes back in onActivityResult, and confirming a
 * successful result calls API_order_start. That request's reply reaches myHandler, which marks the
 * order started and closes the screen.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import constants.APP;
import constants.SysConfig;

import entity.ORDER;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

/**
 * Serves as its own Handler.Callback and as the Runnable for the tn fetch, so the worker thread
 * and the main-thread callback share this instance's fields.
 */
public class RenterPaymentMethodActivity extends Activity implements Handler.Callback, Runnable {
	private String TAG = "dalrinex";
	private Context mContext = null;
	private APP mApp;
	private ORDER mOrder;
	private RequestQueue mQueue;
	private int mType = 1;
	private String mCouponID;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renter_payment_method);
		initActivity();
	}
	
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	public static final String LOG_TAG = "Pay";
	/**
	 * Built in initActivity on the main thread with this activity as callback, so messages sent
	 * from the fetch thread are handled on the main thread.
	 */
	private Handler mHandler = null;
	/**
	 * Assigned only in mClickListener before the fetch thread starts; handleMessage dereferences
	 * it, which is why the dialog is shown before the thread is launched.
	 */
	private ProgressDialog mLoadingDialog = null;
	private final String mMode = "01";  //正式环境
	

	// The transaction-number service's path, on the host the TNhost setting names.
	private static final String TN_URL_01 = "/sim/gettn";

	/**
	 * The plugin reports its outcome through onActivityResult, which reads it from the
	 * "pay_result" extra.
	 */
	public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
		UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null,
				tn, mode);
	}

	/**
	 * 处理获取tn的结果，成功则启动银联支付
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Dismissed before the result is examined, so the dialog closes on failure as well as on
		// success.
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		AlertDialog.Builder builder;
		switch (msg.what) {
		case 123:
			// obj is null when the fetch threw before tn was assigned, and empty when the server
			// sent no bytes.
			if (msg.obj == null || ((String) msg.obj).length() == 0) {
				builder = new AlertDialog.Builder(this);
				builder.setTitle("错误提示");
				builder.setMessage("网络连接失败,请重试!");
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				String tn = (String) msg.obj;
				doStartUnionPayPlugin(this, tn, "01");
			}
			break;
		}
		return false;
	}
	
	/**
	 * Receives the reply code from API_order_start. Only 256 (the server accepted the start) is
	 * acted on.
	 */
	public Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {
			// 判断发送的消息
			switch (msg.what) {
			case 256:
				UtilsTools.MsgBox(mContext, "支付成功");
				// Marks this activity's order object as started and clears the app-wide
				// broadcasting flag before the screen closes.
				mOrder.step = 1;
				mApp.isBroadcasting = false;
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	int startpay(Activity act,String tn,int serverIdentifier){
		return 0;
	}

	// 获取tn线程
	@Override
	public void run() {
		// Stays null if any step below throws, and handleMessage treats null as a failed fetch.
		String tn = null;
		InputStream inputStream = null;
		String urlPath = SysConfig.TNhost + TN_URL_01;
		try {
			URL url = new URL(urlPath);
			URLConnection ucon = url.openConnection();
			// 1000 * 30 ms gives a 30-second connect timeout.
			ucon.setConnectTimeout(1000 * 30);
			inputStream = ucon.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int ch;
			// Copies the body one byte at a time until end of stream; the whole body becomes the
			// tn.
			while ((ch = inputStream.read()) != -1) {
				bos.write(ch);
			}
			tn = bos.toString();
			inputStream.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even after an exception, so the loading dialog is always dismissed.
		Message msg = new Message();
		msg.what = 123;
		msg.obj = tn;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result dialog appears when the returning activity supplied no result intent.
		if (data == null) {
			return;
		}
		String str = data.getExtras().getString("pay_result");
		// A pay_result other than success, fail or cancel leaves the message empty.
		String msg = "";
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);

		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only a successful payment notifies the server; fail and cancel just close the
				// dialog.
				if (str.equalsIgnoreCase("success")) {
					// 通知服务器支付成功
					API_order_start();
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(LOG_TAG, "onclicklistener");
			// Indeterminate dialog, which handleMessage closes once the fetch thread reports back.
			mLoadingDialog = ProgressDialog.show(mContext, "", "正在努力的获取tn中,请稍候...", true);
			// Each tap starts a new thread running run(), keeping the network read off the main
			// thread.
			new Thread(RenterPaymentMethodActivity.this).start();
		}
	};

	private void initActivity() {
		mHandler = new Handler(this);
		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		// Order and Coupon come from the launching intent; when Order is absent the sum label
		// keeps its layout text.
		mOrder = (ORDER)getIntent().getSerializableExtra("Order");
		mCouponID = getIntent().getStringExtra("Coupon");
		if (mOrder != null) {
			((TextView)findViewById(R.id.pay_method_sum)).setText(String.valueOf(mOrder.pay_fee));
		}
		
		findViewById(R.id.pay_method_back).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View arg0) {
						finish();
					}
				});
		// Only the pay_method_3 view starts the tn fetch and UnionPay flow.
		findViewById(R.id.pay_method_3).setOnClickListener(mClickListener);
	}
	
	private void API_order_start() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/start",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						Message message = new Message();
						// Substring test, so any reply containing "succ" anywhere counts as
						// success; otherwise errormsg is read from the JSON body.
						if (response.contains("succ")) {
							message.what = 256;
						} else {
							message.what = 257;
							try {
								JSONObject j = new JSONObject(response);
								String ts = j.getString("errormsg");
								UtilsTools.MsgBox(mContext, ts);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						myHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The dialog cannot be cancelled, so after a network error the user can
						// only retry; each retry sends a fresh request.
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
				// Form fields of the POST. coupon_id is sent only when a non-empty coupon was
				// passed in, so a null or "" coupon sends just oid, fee and uid.
				Map<String, String> map = new HashMap<String, String>();
				map.put("oid", mOrder.oid);
				map.put("fee", String.valueOf(mOrder.pay_fee));
				map.put("uid", mOrder.renter_id);
				if (mCouponID != null && mCouponID.length() > 0) {
					map.put("coupon_id", mCouponID);
				}
				Log.d(TAG, "mCouponID = " + mCouponID);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so the slide-out animation applies to this exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
