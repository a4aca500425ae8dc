/*
 * Shows the user's invite code and invited-friend count, fetched from /user/invite for the
 * application's current uid. It also offers sharing of an invite link through WeChat or Weibo from
 * a bottom dialog. Tapping invite friends builds the share URL and text from the code on screen,
 * creates both share API objects, then opens the dialog; the dialog's listener reads those fields,
 * so this order is required. A four-entry side menu (common_left) navigates to other screens, and
 * touches on the menu or on the activity hide it.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

import tools.AnimTools;
import tools.SinaTools;
import tools.UtilsTools;
import tools.WXTools;

public class RebateActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	private Context mContext;
	private RequestQueue mQueue;
	private APP mApp;
	private TextView rebate_invite_code;
	private TextView rebate_friends_no;
	private ImageView rebate_back;
	private RelativeLayout layout;

	/**
	 * The four side-menu entries. The fourth marks this screen: it gets the highlighted image and
	 * tapping it only hides the menu.
	 */
	private ImageView left_one,left_two,left_three,left_four;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		setContentView(R.layout.activity_rebate);
		
		mApp=((APP)getApplication());
		mQueue=Volley.newRequestQueue(mContext);
		
		rebate_friends_no=(TextView)findViewById(R.id.rebate_friends_no);
		
		rebate_invite_code=(TextView)findViewById(R.id.rebate_invite_code);
		layout = (RelativeLayout) findViewById(R.id.common_left);
		rebate_back = (ImageView) findViewById(R.id.rebate_back);
		left_one = (ImageView) findViewById(R.id.left_one);
		left_two = (ImageView) findViewById(R.id.left_two);
		left_three = (ImageView) findViewById(R.id.left_three);
		left_four = (ImageView) findViewById(R.id.left_four);
		rebate_back.setOnClickListener(this);
		layout.setOnTouchListener(this);
		left_one.setOnClickListener(this);
		left_two.setOnClickListener(this);
		left_three.setOnClickListener(this);
		left_four.setOnClickListener(this);
		((ImageView) findViewById(R.id.left_four)).setImageResource(R.drawable.fanli_o);
		
		findViewById(R.id.rebate_invite_friends).setOnClickListener(this);
		
		// Fired once per creation; the code and count stay at their layout defaults until the
		// reply arrives.
		API_getInviteInfo();
	}
	
	private void API_getInviteInfo(){
		// Reads mApp.mUser.uid directly, so the application must already hold a user object when
		// this screen opens.
		StringRequest request=new StringRequest(SysConfig.APIhost+"/user/invite?uid="+mApp.mUser.uid, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject obj=new JSONObject(response);
					// The presence of "code" marks a success reply. Otherwise errormsg is shown,
					// and if that key is missing too the JSONException is caught and only printed.
					if(obj.has("code")){
						String code=obj.getString("code");
						// TextUtils.isEmpty maps both null and "" to an empty label.
						rebate_invite_code.setText(TextUtils.isEmpty(code)?"":code);
						int count=obj.getInt("count");
						rebate_friends_no.setText(count+"");
						int rebate=obj.getInt("rebate");
					}else{
						String msg=obj.getString("errormsg");
						UtilsTools.MsgBox(mContext, msg);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			
			// Network errors are ignored, so the labels simply keep their defaults.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		
		mQueue.add(request);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rebate_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.shop_detail:
			startActivity(new Intent(mContext,UserScoreDetailActivity.class));
			finish();
			break;
		case R.id.rebate_invite_friends:
			// The link and text embed whatever the code label shows at tap time; before the invite
			// reply arrives, that is the layout default.
			shareUrl = "http://carshare.example/apps?inv_code="+rebate_invite_code.getText().toString();
			shareContent = "车主注册即送千元大礼包，约客注册领取多重优惠！邀请码"+rebate_invite_code.getText().toString()+"，有车e族月入3000+，无车e族方便实惠租好车。";
			
			// Both share APIs are created on every tap of invite friends, just before the dialog
			// that uses them is shown.
			api = WXAPIFactory.createWXAPI(mContext, SysConfig.wxAppId, true);
			api.registerApp(SysConfig.wxAppId);
			sinaApi = WeiboShareSDK.createWeiboAPI(mContext, SysConfig.sinaAppKey);
			showMyDialog(mContext);
			break;
		case R.id.left_one:
			// Each menu entry hides the side menu first if it is open, then navigates.
			if (layout.isShown()) {
				AnimTools.viewHidden(layout);
			}
			startActivity(new Intent(mContext, MainActivity.class));		
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			finish();
			break;
		case R.id.left_two:
			if (layout.isShown()) {
				AnimTools.viewHidden(layout);
			}
			startActivity(new Intent(mContext, WebViewActivity.class).putExtra("Url", SysConfig.discover+"?uid="+mApp.mUser.uid).putExtra("Title", "发现"));	
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
			finish();
			break;
		case R.id.left_three:
			// The shop needs a logged-in user. Otherwise LoginActivity opens without finishing
			// this screen, so the user comes back here afterwards.
			if(mApp.isLogin){
				if (layout.isShown()) {
					AnimTools.viewHidden(layout);
				}
				startActivity(new Intent(mContext, ShopActivity.class));	
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				finish();
			}else {
				startActivity(new Intent(mContext, LoginActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;
		case R.id.left_four:
			if (layout.isShown()) {
				AnimTools.viewHidden(layout);
			}
			break;
			
		}
	}
	
	/**
	 * Touches that no child view consumes close the side menu before normal handling continues.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(layout.isShown()){
			AnimTools.viewHidden(layout);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.common_left:
			if(layout.isShown()){
				AnimTools.viewHidden(layout);
			}
			break;
		}
		// Returning false leaves the touch unconsumed, so the menu's own children still receive
		// it.
		return false;
	}
	
	
	/**
	 * Set in onClick just before showMyDialog and read by clickListener, so they hold values from
	 * the latest invite tap.
	 */
	private IWXAPI api;
	private IWeiboShareAPI sinaApi;
	private String shareUrl;
	private String shareContent;
	private Dialog dialog;
	
	/**
	 * Shared by all four dialog buttons. Cancel falls to default, and every path ends by
	 * dismissing the dialog.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_share_weixin:
				// The WeChat calls differ only in which text slot gets the share content and in
				// the final boolean, false here and true for the friends button.
				WXTools.shareWebPager(mContext, shareUrl, "", shareContent, null, false, api);
				break;
			case R.id.user_share_friend:
				WXTools.shareWebPager(mContext, shareUrl, shareContent, "", null, true, api);
				break;
			case R.id.user_share_weibo:
				// If the Weibo environment check fails, nothing is sent, but the dialog is still
				// dismissed below.
				if(sinaApi.checkEnvironment(true)){
					Bitmap bit = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
					if (sinaApi.isWeiboAppSupportAPI()) {
						// A reported support level of at least 10351 selects the multi-part
						// message; lower levels fall back to the single-message call.
						if (sinaApi.getWeiboAppSupportAPI() >= 10351) {
							SinaTools.sendMultiWebMessage(shareContent, "", bit, shareUrl, sinaApi);
						} else {
							SinaTools.sendSingleWebMessage(shareContent, "", bit, shareUrl, sinaApi);
						}
					} else {
						UtilsTools.MsgBox(mContext, "当前微博客户端版本过旧，请升级至最新版");
					}
				}
				break;
			default:
				break;
			}
			
			dialog.dismiss();
		}
	};

	/**
	 * 分享弹出框
	 */
	private void showMyDialog(Context context) {
		// The inflated view gets the full screen width as its minimum, so the bottom sheet spans
		// the display.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		View mDialogview = getLayoutInflater().inflate(R.layout.mdialog_share,null);
		mDialogview.setMinimumWidth(dm.widthPixels);
		// 创建一个Dialog
		dialog = new Dialog(context, R.style.Dialog_Fullscreen);
		// 设置它的ContentView
		dialog.setContentView(mDialogview);
		// Bottom gravity with the mystyle window animation makes the dialog appear as a bottom
		// sheet.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
		dialog.show();
		
		// Listeners go on the inflated view after show; they all point at the shared
		// clickListener.
		mDialogview.findViewById(R.id.user_share_weixin).setOnClickListener(clickListener);
		mDialogview.findViewById(R.id.user_share_friend).setOnClickListener(clickListener);
		mDialogview.findViewById(R.id.user_share_weibo).setOnClickListener(clickListener);
		mDialogview.findViewById(R.id.user_share_cancle).setOnClickListener(clickListener);
	}
	
	@Override
	public void onBackPressed() {
		// The transition override after finishing replaces the default exit animation with the
		// slide used by the back button.
		super.onBackPressed();
		
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
