/*
 * Runs the user centre screen, built around the shared login state in the application object. On
 * each resume a logged-in user's profile is fetched, the views are filled from it, and a second
 * request then swaps the order, message and money icons for highlighted ones when counts are
 * positive. Taps open other screens, and most of them send a logged-out user to LoginActivity.
 * Changing the avatar is a chain: pick dialog, then camera (4177) or gallery (4176), then crop
 * (4178), then an AsyncTask upload, then a reload of the new image. Logout posts the uid and, if a
 * ride request is broadcasting, posts its cancellation first.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;

import constants.APP;
import constants.SysConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BitmapUtils;
import tools.CustomProgressDialog;
import tools.SinaTools;
import tools.UploadUtil;
import tools.UtilsTools;
import tools.WXTools;

/**
 * 个人中心
 */
public class UserCenterNewActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center_new);
		// initActivity has to run here because onResume runs next and reads mApp, userInfo and
		// guideView, and these are only assigned in initActivity.
		initActivity();
	}

	/**
	 * 初始化控件、创建请求队列、设置点击事件
	 */
	private void initActivity() {
		mContext = this;
		mApp = (APP) getApplication();

		// Every Volley request in this activity, including the image loads, goes through this one
		// queue.
		mQueue = Volley.newRequestQueue(mContext);

		// imageUri is where the camera and the crop both write. onPostExecute sets it back to this
		// same value after an upload.
		imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
		
		findViewById(R.id.user_back).setOnClickListener(this);

		// All of these views route to the single onClick switch below, keyed by view id.
		findViewById(R.id.user_owner).setOnClickListener(this);
		findViewById(R.id.user_renter).setOnClickListener(this);
		findViewById(R.id.user_order_layout).setOnClickListener(this);
		findViewById(R.id.user_money_layout).setOnClickListener(this);
		findViewById(R.id.user_coupon_layout).setOnClickListener(this);
		findViewById(R.id.user_score_layout).setOnClickListener(this);
		findViewById(R.id.user_msg_layout).setOnClickListener(this);
		findViewById(R.id.user_collect_layout).setOnClickListener(this);
		findViewById(R.id.user_suggest_layout).setOnClickListener(this);
		findViewById(R.id.user_invite_layout).setOnClickListener(this);
		findViewById(R.id.user_help_layout).setOnClickListener(this);
		findViewById(R.id.user_about_layout).setOnClickListener(this);
		findViewById(R.id.user_exit).setOnClickListener(this);

		findViewById(R.id.user_login).setOnClickListener(this);

		// The avatar both shows the rounded profile image and, when tapped, opens the picture
		// picker.
		img_user = (ImageView) findViewById(R.id.user_user);
		img_user.setOnClickListener(this);
		
		guideView = (ImageView) findViewById(R.id.user_guide);
		guideView.setOnClickListener(this);
		
		// This preference file holds the guide-shown flag. Logout also writes its stored password
		// and isLogin entries.
		userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
	}

	/**
	 * 初始化View、图像加载
	 * 
	 */
	private void initView() {
		// A missing or empty value means the guide was never finished, so it is shown. Any other
		// value leaves the view at its layout visibility. onClick stores the app version here
		// after the third guide tap.
		String isGuide = userInfo.getString("user_center_showed", "");
		if(isGuide.length()<1){
			guideView.setVisibility(View.VISIBLE);
		}
		
		// The same logged-in test (isLogin plus a non-empty uid) gates every login-only action in
		// this class.
		if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
			findViewById(R.id.user_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.user_login).setVisibility(View.GONE);
			findViewById(R.id.user_exit).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.user_phone)).setText(mApp.mUser.phone);
			
			// The avatar is decoded to at most 188x188 and then rounded. The error listener is
			// null, so a failed load leaves the current image in place.
			ImageRequest imgRequest = new ImageRequest(mApp.mUser.avator_big,
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap bit) {
								img_user.setImageBitmap(UtilsTools
										.toRoundBitmap(bit));
							}
						}, 188, 188, Bitmap.Config.ARGB_8888, null);
			mQueue.add(imgRequest);

			((TextView) findViewById(R.id.user_money)).setText(mApp.mUser.allbalance + " 元   ");
			((TextView) findViewById(R.id.user_score)).setText(mApp.mUser.score + " 分   ");

			// A flag of 1 switches the label to the certified text and highlight colour. Any other
			// value leaves the label as it already is.
			if(mApp.mUser.flag_owner==1){
				TextView tv_owner = ((TextView) findViewById(R.id.user_owner));
				tv_owner.setText("车主已认证");
				tv_owner.setTextColor(0xFFFF6C00);
			}
			if(mApp.mUser.flag_renter==1){
				TextView tv_renter = ((TextView) findViewById(R.id.user_renter));
				tv_renter.setText("约客已认证");
				tv_renter.setTextColor(0xFFFF6C00);
			}
			
		} else {
			// The logged-out branch swaps the login button and phone text but leaves the exit
			// button's visibility unchanged.
			findViewById(R.id.user_login).setVisibility(View.VISIBLE);
			findViewById(R.id.user_phone).setVisibility(View.GONE);
		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.user_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		// For a logged-in user, tapping the avatar opens the photo source dialog; otherwise it
		// opens the login screen.
		case R.id.user_user:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				SelectPic();
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_owner:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				// The progress dialog stays up until the car list request answers, and that answer
				// is what opens the car manager.
				startProgressDialog();
				API_get_car_count();
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_renter:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				// A renter who is already certified (flag 1) gets no action from this tap.
				if (mApp.mUser.flag_renter!=1){
					i = new Intent(mContext, RenterAuthenBasicActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_login:
			i = new Intent(mContext, LoginActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_order_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, OrderManageNewActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_money_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, UserFinanceActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_coupon_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, UserCouponActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_score_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, ShopActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_msg_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, UserMsgCenterActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_collect_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, UserFavoriteActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_suggest_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, UserSuggestActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_invite_layout:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				i = new Intent(mContext, RebateActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}

			break;
		// Help and About open without any login check.
		case R.id.user_help_layout:
			i = new Intent(mContext, HelpCenterActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_about_layout:
			i = new Intent(mContext, AboutActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_exit:
			if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
				// Logging out goes through a confirmation dialog, and the actual requests are sent
				// only from its positive button.
				showExitDialog();
			} else {
				i = new Intent(mContext, LoginActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_guide:
			// The guide steps through three taps. With count 0 it shows guide_05, with 1 it shows
			// guide_06, and with 2 it hides and stores the version. For example, the first tap
			// shows guide_05 and count becomes 1.
			switch (count) {
			case 0:
				guideView.setBackgroundResource(R.drawable.guide_05);
				break;
			case 1:
				guideView.setBackgroundResource(R.drawable.guide_06);
				break;
			case 2:
				guideView.setVisibility(View.GONE);
				// commit writes synchronously, so the flag is saved before the next initView reads
				// it.
				userInfo.edit().putString("user_center_showed", UtilsTools.GetAppVersion(mContext)).commit();
				break;
			}
			count++;
			break;
		case R.id.user_share_weixin:
			// The two WeChat buttons differ only in which text slot gets shareContent and in the
			// boolean flag passed to WXTools.
			WXTools.shareWebPager(mContext, shareUrl, "", shareContent, null, false, wxApi);
			break;
		case R.id.user_share_friend:
			WXTools.shareWebPager(mContext, shareUrl, shareContent, "", null, true, wxApi);
			break;
		case R.id.user_share_weibo:
			// Sharing proceeds only if checkEnvironment passes. The app icon is the thumbnail, and
			// the reported API level picks the multi-message or single-message send.
			if (sinaApi.checkEnvironment(true)) {
				Bitmap bit = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				if (sinaApi.isWeiboAppSupportAPI()) {
					int supportApi = sinaApi.getWeiboAppSupportAPI();
					if (supportApi >= 10351) { 
						SinaTools.sendMultiWebMessage(shareContent, "", bit, shareUrl, sinaApi);
					} else {
						SinaTools.sendSingleWebMessage(shareContent, "", bit, shareUrl, sinaApi);
					}
				} else {
					UtilsTools.MsgBox(mContext, "当前微博客户端版本过旧，请升级至最新版");
				}
			}
			break;
		case R.id.user_share_cancle:
			// This closes the share dialog held in the dialog field.
			dialog.dismiss();
			break;
		}
	}

	/**
	 * step2: 开始裁剪
	 */
	private void cropImageUri(Uri uri, int aspectX, int aspectY, int outputX,
			int outputY) {
		// The crop output goes to imageUri, the app's photo file, so a picked gallery photo is not
		// written over.
		// return-data false makes the result go to that file and not into the Intent extras.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		// A successful crop returns with code 4178, and onActivityResult then starts the upload of
		// imageUri. Both callers pass 1, 1, 500, 500, which asks for a square 500x500 result.
		startActivityForResult(intent, 4178);
	}

	/**
	 * Opens the gallery. The chosen image comes back with code 4176 as data.getData(), and
	 * onActivityResult passes that to cropImageUri.
	 */
	private void pickImageUri(Uri uri, int aspectX, int aspectY, int outputX,
			int outputY) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		startActivityForResult(intent, 4176);
	}

	/**
	 * 退出登录确认对话框
	 */
	private void showExitDialog() {
		new AlertDialog.Builder(mContext)
				.setMessage("确定退出吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								// The cancel request is sent only while a ride request is
								// broadcasting. The cancel and the logout are queued
								// independently, so the logout does not wait for the cancel's
								// result.
								if (mApp.isBroadcasting) {
									API_order_requestcancel();
								}

								API_user_logout();
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * request: 打开选择头像Dialog
	 */
	private void SelectPic() {
		View mDialogview = LayoutInflater.from(this).inflate(
				R.layout.mdialog_pick_little, null);
		// The dialog content is given the full display width as its minimum.
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay()
				.getWidth());
		ListView mPickListView = (ListView) mDialogview
				.findViewById(R.id.mdialog_pick_list);
		((TextView) mDialogview.findViewById(R.id.mdialog_pick_title))
				.setText("添加用户头像");
		// The list position decides the action: 0 is the camera and 1 is the gallery. Cancel at 2
		// matches neither branch and only dismisses.
		String[] strArray = new String[] { "现在拍摄", "从相册选择", "取消" };
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(mContext,
				R.layout.item_textview_2, strArray);
		mPickListView.setAdapter(typeAdapter);

		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(mDialogview, 0, 0, 0, 0);

		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

		mPickListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				if (which == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to imageUri, but the 4177 handler reads the photo back
					// from mPhotoPath, so these two config values must name the same file.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, 4177);
				}
				if (which == 1) {
					pickImageUri(imageUri, 1, 1, 500, 500);
				}

				// The dialog is dismissed after any item is tapped, including the ones that start
				// another activity.
				dialog.dismiss();
			}
		});
	}

	/**
	 * request: 获取用户信息，刷新控件界面，进行图像加载
	 * <p>
	 * onSuccess:保存user 信息
	 * <p>
	 * onFailed: 进行错误提醒
	 */
	private void API_user_info() {
		StringRequest stringRequest;
		// Fetches the profile with a GET that carries the uid in the query string. onResume
		// started the progress dialog, and both listeners stop it.
		stringRequest = new StringRequest(SysConfig.APIhost + "/user/info?uid="
				+ mApp.mUser.uid, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				stopProgressDialog();
				// getUserInfo fills mApp.mUser from the response and reports success. Only on
				// success do the views refresh and the hint request follow, so hints never load
				// without fresh user data.
				if (APPTools.getUserInfo(response, mApp.mUser)){
					initView();
					
					API_getHint();
				} else {
					try {
						JSONObject jo = new JSONObject(response);
						// A failed response shows its errormsg when present. Otherwise nothing is
						// shown.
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
				stopProgressDialog();
				UtilsTools.MsgBox(mContext, "网络错误");
			}
		});
		mQueue.add(stringRequest);
	}
	
	/**
	 * request: 获取订单、消息提醒
	 * 
	 */
	private void API_getHint(){
		// The error listener is null, so a failed hint request leaves all three icons as they
		// were.
		StringRequest request = new StringRequest(SysConfig.APIhost + "/user/hint?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i(TAG,s);
						try {
							JSONObject jsonObject = new JSONObject(s);
							
							// All four counts are read before any icon changes. A missing key
							// throws JSONException, so no icon is touched at all.
							int message = jsonObject.getInt("message");
							int agreed_request_num = jsonObject.getInt("agreed_request_num");
							int car_requested_num = jsonObject.getInt("car_requested_num");
							int balance = jsonObject.getInt("balance");
							
							// The order icon is highlighted when either count is positive. For
							// example, agreed 0 and requested 2 highlight it.
							if(agreed_request_num>0 || car_requested_num>0){
								((ImageView)findViewById(R.id.user_order_img)).setImageResource(R.drawable.new_order_o);
							} else {
								((ImageView)findViewById(R.id.user_order_img)).setImageResource(R.drawable.new_order);
							}
							
							if(message>0){
								((ImageView)findViewById(R.id.user_msg_img)).setImageResource(R.drawable.new_msg_o);
							}else {
								((ImageView)findViewById(R.id.user_msg_img)).setImageResource(R.drawable.new_message);
							}
							
							if(balance>0){
								((ImageView)findViewById(R.id.user_money_img)).setImageResource(R.drawable.new_money_o);
							}else {
								((ImageView)findViewById(R.id.user_money_img)).setImageResource(R.drawable.new_money);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, null);
	mQueue.add(request);
	}

	/**
	 * request: 获取车辆数量。
	 * <p>
	 * onSuccess: 判断是否有车，进入车辆管理，设置标志
	 */
	private void API_get_car_count() {
		StringRequest stringRequest;
		// The car list is fetched only so it can be counted, and the result is used to open the
		// car manager.
		stringRequest = new StringRequest(SysConfig.APIhost + "/car/list?uid="
				+ mApp.mUser.uid, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.i(TAG,s);
				stopProgressDialog();
				Intent i = new Intent(mContext, OwnerCarManagerActivity.class);
				int carCount = APPTools.getMyCarInfoListCount(s);
				// With zero cars the manager is opened with add=true. With any cars it opens
				// without that extra.
				if (carCount < 1) {
					i.putExtra("add", true);
				}
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				stopProgressDialog();
				UtilsTools.MsgBox(mContext, "网络错误");
			}
		});
		mQueue.add(stringRequest);
	}

	/**
	 * request: 登出操作。
	 * <p>
	 * onSuccess:清除登录信息，进行反馈。
	 * <p>
	 * onFailed:进行错误提醒
	 */
	private void API_user_logout() {
		// The logout is a POST whose form body carries the uid, supplied through the getParams
		// override below.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/user/logout", new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i(TAG, "API_user_logout = " + s);
						// Success is judged by the raw body containing "succ" rather than by
						// parsing JSON.
						if (s.contains("succ")){
							// Clears the in-memory login and broadcast flags and stops push
							// delivery, then clears the stored password and login flag so the next
							// launch is not logged in.
							mApp.isLogin = false;
							mApp.isBroadcasting = false;
							JPushInterface.stopPush(getApplicationContext());
							
							getSharedPreferences("user_info", MODE_PRIVATE)
									.edit()
									.putString("pass", "")
									.putBoolean("isLogin", false)
									.commit();
							// RESULT_OK tells the calling activity that the user logged out before
							// this screen closes.
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_right);
						} else {
							try {
								JSONObject jo = new JSONObject(s);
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
				// A network failure on logout is only logged; the user stays logged in and the
				// screen stays open.
				Log.e("TAG", error.getMessage(), error);
			}
		}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * request: 乘客主动退出叫车。
	 * <p>
	 * onSuccess:取消广播状态。
	 */
	private void API_order_requestcancel() {
		// Posts the current request id as a string, and clears isBroadcasting only when the body
		// contains "succ".
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/requestcancel",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						Log.i("TAG", s);
						if (s.contains("succ")){
							mApp.isBroadcasting = false;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("requestid", mApp.mRequestid + "");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * request: 上传图片
	 */
	private void API_upload_image() {
		// A new task is made on every call because an AsyncTask instance can be executed only
		// once.
		AnsyUpLoad AnsyUpLoadTask = new AnsyUpLoad();
		AnsyUpLoadTask.execute();
	}

	/**
	 * step1: 获得图片
	 * <p>
	 * Step2:,进入裁剪界面
	 * <p>
	 * Step3: 开始上传图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The three request codes form a chain. 4176 (gallery) and 4177 (camera) both lead to a
		// crop, and 4178 (crop done) leads to the upload.
		switch (requestCode) {
		// Gallery pick returned; the crop step reads the picked image and writes to imageUri, the
		// fixed file, which the upload later resolves to a file path.
		case 4176:
			if (resultCode == RESULT_OK) {
				cropImageUri(data.getData(), 1, 1, 500, 500);
			}
			break;
		case 4177:
			if (resultCode == RESULT_OK) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first decode reads only the bounds. inSampleSize 2 then halves each
				// dimension on the real decode.
				opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPhotoPath, opts);
                opts.inSampleSize = 2;
                opts.inJustDecodeBounds = false;

				try {
					Bitmap bitMap = BitmapFactory.decodeFile(mPhotoPath, opts);
					
					int w = bitMap.getWidth(); 
					int h = bitMap.getHeight(); 
	                // For example, a 3264x2448 photo decodes to 1632x1224, is scaled by 0.8 to
	                // about 1306x979, and is then rotated by the stored orientation.
	                float scaleWidth = (float) 0.8;  
	                float scaleHeight = (float) 0.8; 
					
					int degree = BitmapUtils.readPictureDegree(mPhotoPath);
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth,scaleHeight);
					matrix.postRotate(degree);
					bitMap = Bitmap.createBitmap(bitMap, 0, 0, w, h, matrix, true);
					
					// The rotated, shrunk image overwrites the captured file as quality-90 JPEG,
					// and the crop then reads that file through imageUri.
					FileOutputStream out = new FileOutputStream(mPhotoPath);
					bitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
					bitMap.recycle();
					
					cropImageUri(imageUri, 1, 1, 500, 500);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError o) {
					
				}

			}
			break;
		case 4178:
			if (resultCode == RESULT_OK) {
				// Reaching this point means the crop wrote to imageUri, and that is the file the
				// upload task resolves.
				API_upload_image();
			}
			break;
		}
	}

	/**
	 * 已登录时刷新用户信息
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the screen, including back from login, so the profile and
		// hints are refreshed each time.
		if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
			startProgressDialog();
			API_user_info();
		} else {
			initView();
		}
	}

	/**
	 * 处理退出
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already finishes the activity. The extra finish is followed by the
		// reverse slide animation used by the back button.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 开始进入LoadingDialog状态
	 */
	private void startProgressDialog() {
		// The dialog is created lazily and reused. Repeated starts without a stop show the same
		// instance.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/**
	 * 取消LoadingDialog状态
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Nulling the field here means the next start builds a new dialog.
			progressDialog = null;
		}
	}

	/**
	 * 使用AsyncTask 异步上传图片
	 */
	public class AnsyUpLoad extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the progress dialog can be shown here.
			startProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The upload runs off the UI thread. The file path is taken from imageUri, the fixed
			// capture URI that the crop wrote.
			String UrlStr = SysConfig.Imghost + "/upload/image?type=1" + "&uid="
					+ mApp.mUser.uid;

			// The local file path is resolved from the current imageUri, which the crop just
			// wrote.
			File f = new File(UtilsTools.getImageAbsolutePath(
					UserCenterNewActivity.this, imageUri));

			String result = UploadUtil.uploadFile(f, UrlStr);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
			// imageUri is reset to the config value so the next capture or crop targets the same
			// fixed file.
			imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
			// Success is judged by the response containing "http". The "big" URL then replaces
			// avator_big and is loaded into the avatar at 188x188.
			if (result.contains("http")) {
				try {
					JSONObject jo = new JSONObject(result);

					String BigImgUrl = jo.getString("big");
					mApp.mUser.avator_big = BigImgUrl;

					ImageRequest imgRequest = new ImageRequest(
							mApp.mUser.avator_big,
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap bit) {
									img_user.setImageBitmap(UtilsTools
											.toRoundBitmap(bit));
								}
							}, 188, 188, Bitmap.Config.ARGB_8888, null);
					mQueue.add(imgRequest);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				UtilsTools.MsgBox(mContext, "上传失败，请重新上传");
			}
		}
	}

	private RequestQueue mQueue;
	private Context mContext;
	/**
	 * Some log calls use this tag and others use the literal "TAG".
	 */
	private String TAG = "dalrinex";
	
	private APP mApp;

	private ImageView img_user;

	private SharedPreferences userInfo;
	
	private Uri imageUri;
	/**
	 * This is the file path that the 4177 handler decodes, rewrites and then hands to the crop.
	 */
	private String mPhotoPath = SysConfig.IMAGE_FILE_Path;

	/**
	 * A null value means no progress dialog is currently showing.
	 */
	private CustomProgressDialog progressDialog = null;

	private Dialog dialog;
	private IWXAPI wxApi; // 微信的API
	private IWeiboShareAPI sinaApi; // 新浪的API
	private String shareUrl;
	private String shareContent;
	
	/**
	 * Counts taps on the guide view and selects the guide page in onClick. Values above 2 match no
	 * case.
	 */
	private int count = 0;
	private ImageView guideView;
}
