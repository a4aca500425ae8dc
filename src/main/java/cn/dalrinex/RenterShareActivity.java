package cn.dalrinex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import constants.APP;
import constants.SysConfig;

import entity.ORDER;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.SinaTools;
import tools.UtilsTools;
import tools.WXTools;

/**
 * Evaluation and share screen for the current order: it loads any saved evaluation, locks or
 * unlocks the form based on order step and role, posts a new evaluation, and offers a bottom share
 * dialog with WeChat and Weibo targets.
 */
public class RenterShareActivity extends Activity implements OnClickListener,OnRatingBarChangeListener{
	private APP mApp;
	private Context mContext;
	private ORDER mOrder;
	private RequestQueue mQueue;
	private IWXAPI api;	 
	private IWeiboShareAPI sinaApi;
	private String TAG = "dalrinex";
	private Dialog dialog;
	/**
	 * Read from the "Role" intent extra, defaulting to 0, and compared with SysConfig.OWNER to
	 * choose share text, lock rules and the direction of the evaluation.
	 */
	private int Role;
	private EditText ET_e;
	private RatingBar mRatingbar;
	/**
	 * Current star value; it starts at 5 and is kept in step with the bar by onRatingChanged,
	 * including when initView sets the fetched grade.
	 */
	private float rating;
	private String shareUrl,shareOwnerContent,shareTenantContent;
	/**
	 * Set by initView when the form is locked; the review button then refuses to submit.
	 */
	private boolean isEvaluated;
	/**
	 * mEva and mGrade are written on the Volley response thread and read only after message 5
	 * reaches the handler.
	 */
	protected String mEva;
	protected int mGrade;
	/**
	 * Message 5 means the evaluation list was parsed, so the views are filled. Message 7 means the
	 * evaluation was accepted. Other codes fall to the default branch and do nothing.
	 */
	public Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5://成功
				initView();
				break;
			case 7:// 评价成功
				// Advances the shared order's step locally so screens that read mOrder_current see
				// the evaluated state without refetching.
				mApp.mOrder_current.step++;
				UtilsTools.MsgBox(mContext, "您的评价已生效");
				finish();
				break;		
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity();
	}

	/**
	 * The views and listeners are set up before initData, because the list response ends in
	 * initView, which writes to ET_e and mRatingbar.
	 */
	private void initActivity() {
		mContext = this;
		setContentView(R.layout.activity_renter_share);
		mApp =  (APP)getApplication();
		mOrder = mApp.mOrder_current;
		mQueue = Volley.newRequestQueue(mContext);
		Role = getIntent().getIntExtra("Role", 0);
		rating = 5;
		ET_e = (EditText)findViewById(R.id.order_detail_share_edittext);
		findViewById(R.id.order_detail_share_back).setOnClickListener(this);
		findViewById(R.id.order_detail_share_share).setOnClickListener(this);
		findViewById(R.id.order_detail_share_review).setOnClickListener(this);
		mRatingbar = (RatingBar)findViewById(R.id.order_detail_share_star);
		mRatingbar.setOnRatingBarChangeListener(this);
		initData();
	}

	private void initData() {
		API_order_evaluationlist();
	}

	private void initView() {
		ET_e.setText(mEva);
		mRatingbar.setRating(mGrade);
		isEvaluated = false;
		if(mApp.mOrder_current.step==4){
			// && binds tighter than ||, so this reads (first_evaluted 1 and owner) or
			// (first_evaluted 0 and renter). For example, with step 4, first_evaluted 1 and Role
			// OWNER, the form is locked, while a renter on the same order can still submit.
			if(mApp.mOrder_current.first_evaluted==1&&Role==SysConfig.OWNER||mApp.mOrder_current.first_evaluted==0&&Role==SysConfig.RENTER){
				ET_e.setEnabled(false);
				isEvaluated=true;
				findViewById(R.id.order_detail_share_review).setVisibility(View.GONE);
				mRatingbar.setIsIndicator(true);
			}
			
		}
		// At step 5 the form is locked for every role.
		if(mApp.mOrder_current.step==5){
			ET_e.setEnabled(false);
			isEvaluated=true;
			findViewById(R.id.order_detail_share_review).setVisibility(View.GONE);
			mRatingbar.setIsIndicator(true);
		}
	}
	private void API_order_evaluationlist() {
		// GET request with type=3; only the first entry of "list" is used.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost+ "/order/evaluationlist?uid="+mApp.mUser.uid+"&oid="+mApp.mOrder_current.oid+"&type=3",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						Message message = new Message();
						try {
							JSONArray jArray = new JSONObject(response).getJSONArray("list");
							// An empty list throws JSONException here. message.what then stays 0,
							// so the handler ignores it and the form keeps its defaults.
							JSONObject json = jArray.getJSONObject(0);
							mEva = json.getString("evaluation");
							mGrade = json.getInt("grade");
							message.what = 5;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Sent even when parsing failed, but only what 5 triggers initView.
						mHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
					}
				});
		mQueue.add(stringRequest);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_detail_share_back:
			finish();
			break;	
		case R.id.order_detail_share_review:
			EditText et = (EditText)findViewById(R.id.order_detail_share_edittext);
			// Text is trimmed, so input made only of spaces counts as empty and is rejected.
			String str = et.getText().toString().trim();
			if(TextUtils.isEmpty(str)){
				UtilsTools.MsgBox(mContext, "评价内容不能为空");
			}else{
				if(isEvaluated){
					UtilsTools.MsgBox(mContext, "已评价过此订单，不能修改！");
				}else{
					API_order_evaluate();
				}
			}
			break;
		case R.id.order_detail_share_share:
			// The link and both texts are rebuilt on every share click from the current order and
			// the user's code, so they reflect any changes to mOrder_current.
			shareUrl = "http://dalrinex.example/apps/share?cid="+mApp.mOrder_current.cid+"&inv_code="+mApp.mUser.code;
			shareOwnerContent = "我的"+mApp.mOrder_current.brand+"("+mApp.mOrder_current.category+")正在“约车”上火热出租，养车钱都赚回来啦！车主注册“约车”，即送千元大礼包！";
			shareTenantContent = "我在“约车”租到"+mApp.mOrder_current.brand+"("+mApp.mOrder_current.category+")，每天仅需"+mApp.mOrder_current.price_day+"元。现在注册“约车”，优惠多多享不尽！";
			// The WeChat and Weibo API objects are created and registered before the dialog opens,
			// because its buttons use api and sinaApi.
			api = WXAPIFactory.createWXAPI(mContext, SysConfig.wxAppId, true);
			api.registerApp(SysConfig.wxAppId);
			sinaApi = WeiboShareSDK.createWeiboAPI(mContext, SysConfig.sinaAppKey);
			showMyDialog(mContext);
			break;
		default:
			break;
		}
	}
	private void API_order_evaluate() {
		StringRequest stringRequest = new StringRequest(Method.POST, SysConfig.APIhost
				+ "/order/evaluate", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// Success is detected by the substring "succ" anywhere in the body. Otherwise an
				// "errormsg" field, if present, is shown to the user.
				if (response.contains("succ")) {
					mHandler.obtainMessage(7).sendToTarget();
				} else {
					String strMsg = null;
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							strMsg = jo.getString("errormsg");
							UtilsTools.MsgBox(mContext, strMsg);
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
				// What 8 has no case in mHandler, so a network error is only logged.
				mHandler.obtainMessage(8).sendToTarget();
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("oid", mOrder.oid);
				if (Role == SysConfig.OWNER) {
					map.put("from", mOrder.owner_id);
					map.put("to", mOrder.renter_id);
					map.put("type", 2 + "");
				} else {
					map.put("from", mOrder.renter_id);
					map.put("to", mOrder.owner_id);
					map.put("type", 1 + "");
				}
				map.put("evaluation", ET_e.getText().toString().trim());
				// The cast truncates, so a rating of 3.5 is sent as "3".
				map.put("grade", (int) rating + "");
				return map;
			}

		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
		rating = arg1;
		Log.d(TAG, "rating ==" + arg1);
	}


	private void showMyDialog(Context context) {
		View mDialogview = getLayoutInflater().inflate(R.layout.mdialog_share, null);
		// The minimum width is set to the screen width and the gravity to bottom, so the share
		// sheet spans the screen along its bottom edge.
		mDialogview.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
		dialog = new Dialog(context, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
		dialog.show();
		// Every button in the sheet, including cancel, goes to clickListener, which dismisses the
		// dialog afterwards.
		mDialogview.findViewById(R.id.user_share_weixin).setOnClickListener(clickListener);
		mDialogview.findViewById(R.id.user_share_friend).setOnClickListener(clickListener);
		mDialogview.findViewById(R.id.user_share_weibo).setOnClickListener(clickListener);
		mDialogview.findViewById(R.id.user_share_cancle).setOnClickListener(clickListener);
	}
	OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Role picks the owner or tenant text. The WeChat button passes the text as the fourth
			// argument with flag false, while the friend button passes it as the third with flag
			// true.
			switch (v.getId()) {
			case R.id.user_share_weixin:
				if(Role==SysConfig.OWNER){
					WXTools.shareWebPager(mContext, shareUrl, "", shareOwnerContent, null, false,api);
				}else{
					WXTools.shareWebPager(mContext, shareUrl, "", shareTenantContent, null, false, api);
				}
				break;
			case R.id.user_share_friend:
				if(Role==SysConfig.OWNER){
					WXTools.shareWebPager(mContext, shareUrl, shareOwnerContent,"",null,true,api);
				}else{
					WXTools.shareWebPager(mContext, shareUrl, shareTenantContent,"",null,true,api);
				}
				break;
			case R.id.user_share_weibo:
				// checkEnvironment(true) gates the whole Weibo path. If it fails, nothing is sent
				// and the dialog still closes.
				if(sinaApi.checkEnvironment(true)){
					Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
					if (sinaApi.isWeiboAppSupportAPI()) {
						int supportApi = sinaApi.getWeiboAppSupportAPI();
						// The client's reported API level picks the multi-message call at or above
						// 10351 and the single-message call below it.
						if (supportApi >= 10351 ) {
							if(Role==SysConfig.OWNER){
								SinaTools.sendMultiWebMessage(shareOwnerContent, "", bit, shareUrl, sinaApi);
							}else{
								SinaTools.sendMultiWebMessage(shareTenantContent, "", bit, shareUrl, sinaApi);
							}
						}else{
							if(Role==SysConfig.OWNER){
								SinaTools.sendSingleWebMessage(shareOwnerContent, "", bit, shareUrl, sinaApi);
							}else{
								SinaTools.sendSingleWebMessage(shareTenantContent, "", bit, shareUrl, sinaApi);
							}
						}
					}else{
						UtilsTools.MsgBox(mContext, "当前微博客户端版本过旧，请升级至最新版");
					}
				}
				break;
			default:
				break;
			}
			// 任何按钮点击后都关闭分享对话框
			dialog.dismiss();
		}
	};
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
