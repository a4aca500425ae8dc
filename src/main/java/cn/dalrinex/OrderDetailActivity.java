/*
 * Shows one order's car, time span and progress steps, drawn differently depending on the role
 * passed in. Each onResume sends a Volley request for the order, parses it into the shared
 * application object's mOrder_current, and on success fills text, cover image and step icons in
 * initView. Clicks open other screens, carrying Role, and some are blocked until the order's step
 * is far enough along. Phone calls go through a confirm dialog. onCreate must run initActivity
 * first, because the request in onResume needs the queue, Oid and Role that it sets up.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

/**
 * Handles every clickable view itself through onClick, so it is registered as the listener for
 * each button and step icon.
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {

	// 全局定义
	private String TAG = "dalrinex";
	/**
	 * Application object that holds the logged-in user and the current order, which is shared with
	 * other screens.
	 */
	private APP mApp;
	private Context mContext;
	/**
	 * Step number of the loaded order. It is only set by initView, so it stays 0 until a response
	 * has been parsed.
	 */
	private int mStep;
	private String mOid;
	/**
	 * Compared against SysConfig.OWNER and SysConfig.RENTER. It is 0 when the Intent carries no
	 * "Role" extra.
	 */
	private int Role;

	// Volley 全局
	private RequestQueue mQueue;

	// 界面定义
	private ImageView next0, next1, next2, next3, flag1, flag2, flag3;

	// 初始化
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		// Only wires views and reads extras; the first data load happens in onResume, which
		// follows onCreate.
		initActivity();
	}

	// 全局初始化
	private void initActivity() {
		// The cast assumes the manifest's application class is APP; mUser and mOrder_current are
		// read from it later.
		mApp = (APP) this.getApplication();
		mContext = OrderDetailActivity.this;

		// Volley
		mQueue = Volley.newRequestQueue(mContext);

		// 控件定义
		findViewById(R.id.order_detail_back).setOnClickListener(this);
		findViewById(R.id.order_detail_payed).setOnClickListener(this);
		findViewById(R.id.order_detail_get).setOnClickListener(this);
		findViewById(R.id.order_detail_return).setOnClickListener(this);
		findViewById(R.id.order_detail_share).setOnClickListener(this);
		findViewById(R.id.order_detail_call).setOnClickListener(this);
		findViewById(R.id.order_detail_service).setOnClickListener(this);
		findViewById(R.id.order_detail_car).setOnClickListener(this);
		findViewById(R.id.order_detail_renterinfo).setOnClickListener(this);
		
		// The step icons are clickable as well and share their cases with the matching buttons in
		// onClick.
		findViewById(R.id.flag_0).setOnClickListener(this);
		findViewById(R.id.flag_1).setOnClickListener(this);
		findViewById(R.id.flag_2).setOnClickListener(this);
		findViewById(R.id.flag_3).setOnClickListener(this);
		
		flag1 = (ImageView) findViewById(R.id.order_detail_step1);
		flag2 = (ImageView) findViewById(R.id.order_detail_step2);
		flag3 = (ImageView) findViewById(R.id.order_detail_step3);
		next0 = (ImageView) findViewById(R.id.flag_0);
		next1 = (ImageView) findViewById(R.id.flag_1);
		next2 = (ImageView) findViewById(R.id.flag_2);
		next3 = (ImageView) findViewById(R.id.flag_3);
		

		// 获取intent中的参数
		mOid = this.getIntent().getStringExtra("Oid");
		// The order id is used in the request URL and in onClick to check that mOrder_current
		// belongs to this screen.
		Role = this.getIntent().getIntExtra("Role", 0);
	}

	// 数据更新
	private void initData() {
		// Called from onResume, so the order is fetched again each time the screen returns to the
		// front, for example after the pickup or return screen closes.
		API_order_info();
	}

	// 获取订单信息
	private void API_order_info() {
		int is_rental = 0;
		// is_renter is sent as 0 for the owner role and 1 for any other role. The non-owner branch
		// also hides the renter-info and wall views.
		if (Role == SysConfig.OWNER) {
			is_rental = 0;
		} else {
			is_rental = 1;
			findViewById(R.id.order_detail_renterinfo).setVisibility(View.GONE);
			findViewById(R.id.order_detail_wall).setVisibility(View.GONE);
		}

		// Example: for uid 7, Oid "A1" and the renter role, the query string is
		// ?uid=7&oid=A1&is_renter=1.
		String addr_api = SysConfig.APIhost + "/order/info?uid="
				+ mApp.mUser.uid + "&oid=" + mOid+"&is_renter="+is_rental;
		StringRequest stringRequest = new StringRequest(addr_api,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// json数据转换
						mApp.mOrder_current = APPTools
								.getOrderInfoWithImg(response);
						// A null result from getOrderInfoWithImg is taken as failure. The raw body
						// is then read for an "errormsg" field, and nothing is shown if that field
						// is absent.
						if (mApp.mOrder_current != null) {
							initView();
						} else {
							// 读取错误信息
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
						// Network or HTTP failures only log the error and show a generic message;
						// mOrder_current keeps whatever it held before.
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		// The request runs asynchronously, and its callbacks arrive on the main thread, where they
		// touch views.
		mQueue.add(stringRequest);
	}

	// 更新画面
	private void initView() {
		// 流程
		mStep = mApp.mOrder_current.step;

		// 联系车主 or 联系约客
		if(Role==SysConfig.OWNER){
			((TextView) findViewById(R.id.order_detail_call)).setText("  联系约客");
		}else{
			((TextView) findViewById(R.id.order_detail_call)).setText("  联系车主");
		}
		
		// 车信息
		((TextView) findViewById(R.id.order_detail_brand)).setText(mApp.mOrder_current.brand+" "
				+ mApp.mOrder_current.category);
		((TextView) findViewById(R.id.order_detail_number))
				.setText(mApp.mOrder_current.license);
		((TextView) findViewById(R.id.order_detail_time))
				.setText(UtilsTools.Timestamp_to_String2(mApp.mOrder_current.start_time + "")
						.substring(5,16)
						+ " 至 "
						+ UtilsTools.Timestamp_to_String2(mApp.mOrder_current.end_time + "")
								.substring(5,16));
		// Loads the order's cover image into the car view, which also opens the car detail screen
		// when tapped.
		ImageLoaderUtil.loadImage(mApp.mOrder_current.img_cover_list,
				(ImageView) findViewById(R.id.order_detail_car));

		// 流程显示
		Resources res = getResources(); // 获取res资源对象
		Drawable img_go = res.getDrawable(R.drawable.now_go); // 通过res的getDrawable方法获取一个Drawable对象
		Drawable img_finish = res.getDrawable(R.drawable.done_go);
		img_go.setBounds(0, 0, img_go.getMinimumWidth(),
				img_go.getMinimumHeight());
		// Uses img_go's minimum size so that both arrow drawables get the same bounds.
		img_finish.setBounds(0, 0, img_go.getMinimumWidth(),
				img_go.getMinimumHeight());
		// Steps 0 to 5 light up flag1–flag3 and next1–next3 cumulatively. Any other step value
		// leaves the icons as they are.
		switch (mStep) {
		case 0:// 初始数据
			next1.setImageDrawable(img_go);
			break;
		case 1:// 已取车
			flag1.setImageResource(R.drawable.done);
			next1.setImageDrawable(img_finish);
			next2.setImageDrawable(img_go);
			break;
		case 2:// 已申请还车
			// In step 2 the renter role also gets flag2 marked done, while the other role sees the
			// same state as step 1.
			if (Role == SysConfig.RENTER) {
				flag1.setImageResource(R.drawable.done);
				next1.setImageDrawable(img_finish);
				next2.setImageDrawable(img_go);			
				flag2.setImageResource(R.drawable.done);
			} else {
				flag1.setImageResource(R.drawable.done);
				next1.setImageDrawable(img_finish);
				next2.setImageDrawable(img_go);	
			}
			break;
		case 3:// 已还车
			flag1.setImageResource(R.drawable.done);
			flag2.setImageResource(R.drawable.done);
			next1.setImageDrawable(img_finish);
			next2.setImageDrawable(img_finish);
			next3.setImageDrawable(img_go);	
			break;
		case 4:// 已评价
			// Everything is marked done only when first_evaluted is 1 for the owner role or 0 for
			// the renter role. Otherwise the third arrow stays in its in-progress state.
			if ((mApp.mOrder_current.first_evaluted == 1 && Role == SysConfig.OWNER)
					|| (mApp.mOrder_current.first_evaluted == 0 && Role == SysConfig.RENTER)) {
				flag1.setImageResource(R.drawable.done);
				flag2.setImageResource(R.drawable.done);
				flag3.setImageResource(R.drawable.done);
				next1.setImageDrawable(img_finish);
				next2.setImageDrawable(img_finish);
				next3.setImageDrawable(img_finish);
			} else {
				flag1.setImageResource(R.drawable.done);
				flag2.setImageResource(R.drawable.done);
				next1.setImageDrawable(img_finish);
				next2.setImageDrawable(img_finish);
				next3.setImageDrawable(img_go);	
			}
			break;
		case 5:// 评价完成
			flag1.setImageResource(R.drawable.done);
			flag2.setImageResource(R.drawable.done);
			flag3.setImageResource(R.drawable.done);
			next1.setImageDrawable(img_finish);
			next2.setImageDrawable(img_finish);
			next3.setImageDrawable(img_finish);
			break;
		}
	}


	// 界面控件响应
	@Override
	public void onClick(View arg0) {
		// Role is put into this Intent up front so the pickup, return and share screens receive
		// it. The car, renter-info and payment screens use their own Intents instead.
		Intent mIntent = new Intent();
		mIntent.putExtra("Role", Role);
		// until this screen's order has arrived, only back and the service line act
		if (arg0.getId() != R.id.order_detail_back && arg0.getId() != R.id.order_detail_service
				&& (mApp.mOrder_current == null || !mApp.mOrder_current.oid.equals(mOid))) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.order_detail_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.order_detail_car:// 车辆详情
			// These read mApp.mOrder_current, which holds this screen's order once it has arrived.
			startActivity(new Intent(mContext, CarDetailNewActivity.class).putExtra("cid", mApp.mOrder_current.cid));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.order_detail_renterinfo: {// 约客详情
			startActivity(new Intent(mContext, UserEvaDetailRenterActivity.class).putExtra("Uid", mApp.mOrder_current.renter_id));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
		case R.id.order_detail_call:// 电话
			// Calls the phone number that comes with the loaded order, after the confirmation
			// dialog.
			mCall(mApp.mOrder_current.phone);
			break;
		case R.id.order_detail_payed:
		case R.id.flag_0:
			startActivity(new Intent(mContext, RenterPaymentActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.order_detail_get:
		case R.id.flag_1:{// 取车请求
			mIntent.setClass(mContext, RenterGetCarActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
		case R.id.order_detail_return:
		case R.id.flag_2:{// 还车请求
			// Step 0 means the car has not been picked up, so the return screen is refused with a
			// message that depends on the role.
			if (mStep < 1) {
				if(Role == SysConfig.OWNER){
					UtilsTools.MsgBox(mContext, "尚未取车，不可进行收车操作");
				}else{
					UtilsTools.MsgBox(mContext, "尚未取车不可进行还车操作");
				}
			} else {
				mIntent.setClass(mContext, RenterReturnCarActivity.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		}
		case R.id.order_detail_share:
		case R.id.flag_3:{// 评价请求
			// Steps 0, 1 and 2 block the evaluation screen; it opens at step 3 or higher.
			if (mStep < 3) {
				UtilsTools.MsgBox(mContext, "尚未还车不可进行评价");
			} else {
				mIntent.setClass(mContext, RenterShareActivity.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		}
		case R.id.order_detail_service:// 客服电话
			// A fixed service number that goes through the same confirmation dialog as the order's
			// phone.
			mCall("4000000000");
			break;
		}
	}

	// 打电话
	private void mCall(final String phone) {
		// The call starts only when the positive button is pressed. The negative button has a null
		// listener, so it just closes the dialog.
		new AlertDialog.Builder(mContext)
				.setTitle("拨打电话: " + phone)
				.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						// ACTION_CALL dials straight away rather than opening the dialer, so on
						// Android it needs the CALL_PHONE permission.
						intent.setAction(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + phone));
						startActivity(intent);

					}
				}).setNegativeButton("取消", null).show();
	}

	// 界面返回
	@Override
	protected void onResume() {// 重新加载数据
		super.onResume();
		// Calls super first, then reloads the order so the step icons match the server after any
		// child screen has changed it.
		initData();
	}

	// 返回按钮监听
	public void onBackPressed() {
		// Same exit as the back button in onClick, so the slide-out animation plays in both cases.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
