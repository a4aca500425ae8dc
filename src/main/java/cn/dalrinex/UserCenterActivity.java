/*
 * Shows the signed-in user's account hub. On every resume it shows a loading dialog, checks the
 * login state held in the application object, and then either sends a user-info request or opens
 * the login screen. A successful user-info reply fills the shared user record and posts message 5
 * to myHandler, which closes the dialog and runs initView to paint the header. Taps on menu rows
 * go through onClick to child screens, a call prompt, a car-count request or the share sheet. The
 * share sheet's buttons use clickListener, which reads share fields that onClick sets before the
 * sheet opens.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import constants.APP;
import constants.SysConfig;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.SinaTools;
import tools.UtilsTools;
import tools.WXTools;

/**
 * All main-screen rows are wired to this activity in onCreate, so onClick dispatches them by view
 * id; the share sheet uses the separate clickListener.
 */
public class UserCenterActivity extends Activity implements
		OnClickListener {
	private String TAG = "dalrinex";
	private Context mContext;
	/**
	 * Application object holding the login flag and the user record; requests read uid from it and
	 * the user-info reply writes into it.
	 */
	private APP mApp;
	/**
	 * One Volley queue per activity instance, created in onCreate; every image and string request
	 * here is added to it.
	 */
	private RequestQueue mQueue;
	/**
	 * Created lazily by startProgressDialog and reset to null by stopProgressDialog, so each show
	 * after a stop builds a new dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	
	
	
	/**
	 * These share fields stay unset until the share row is tapped; clickListener reads them, so
	 * the sheet must only be shown after onClick has filled them.
	 */
	private IWeiboShareAPI sinaApi;
	private String shareUrl;
	private String shareContent;
	private IWXAPI wxApi;
	/**
	 * Holds the share sheet currently shown; clickListener dismisses it after any button.
	 */
	private Dialog dialog;
	//分享点击
	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Bitmap bit;
			switch (v.getId()) {
			// The two WeChat cases differ only in which text slot receives shareContent and in the
			// boolean passed last.
			case R.id.user_share_weixin:
				WXTools.shareWebPager(mContext, shareUrl, "", shareContent,
						null, false, wxApi);
				break;
			case R.id.user_share_friend:
				WXTools.shareWebPager(mContext, shareUrl, shareContent, "",
						null, true, wxApi);
				break;
			case R.id.user_share_weibo:
				// When checkEnvironment(true) fails, nothing is sent, but the sheet is still
				// dismissed below.
				if (sinaApi.checkEnvironment(true)) {
					bit = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
					if (sinaApi.isWeiboAppSupportAPI()) {// 判断微博客户端是否支持api调用
						int supportApi = sinaApi.getWeiboAppSupportAPI();// 获取微博客户端支持的api
						// Clients reporting a supported API value of at least 10351 get the
						// multi-part message and older ones get the single-part form; both carry
						// the launcher icon decoded above.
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
				break;
			default:
				break;
			}
			// Reached by every branch, including cancel and unknown ids, so any tap closes the
			// sheet.
			dialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_center);
		mApp = (APP) this.getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		
		findViewById(R.id.user_back).setOnClickListener(this);
		findViewById(R.id.user_set).setOnClickListener(this);
		findViewById(R.id.user_user).setOnClickListener(this);
		findViewById(R.id.user_msg).setOnClickListener(this);
		findViewById(R.id.user_fav).setOnClickListener(this);
		findViewById(R.id.user_fin).setOnClickListener(this);
		findViewById(R.id.user_share).setOnClickListener(this);
		findViewById(R.id.user_feedback).setOnClickListener(this);
		findViewById(R.id.user_serivce).setOnClickListener(this);
		findViewById(R.id.user_more).setOnClickListener(this);
		findViewById(R.id.user_reserve).setOnClickListener(this);
		findViewById(R.id.user_identification).setOnClickListener(this);
		findViewById(R.id.user_rentcar).setOnClickListener(this);
		findViewById(R.id.user_mycar).setOnClickListener(this);
		findViewById(R.id.user_reserve_layout).setOnClickListener(this);
		findViewById(R.id.user_identification_layout).setOnClickListener(this);
		findViewById(R.id.user_rentcar_layout).setOnClickListener(this);
		findViewById(R.id.user_mycar_layout).setOnClickListener(this);
	}
	
	/**
	 * Paints the header from the shared user record after a successful user-info reply, reached
	 * through message 5. A role badge changes only when its flag equals 1; otherwise the layout's
	 * default image stays. The avatar request asks Volley for at most 188 by 188 pixels and crops
	 * the result round before showing it; the error listener is empty, so a failed load leaves the
	 * current image.
	 */
	private void initView() {
		((TextView)findViewById(R.id.user_score)).setText("积分  " + mApp.mUser.score);

		((TextView)findViewById(R.id.user_phone)).setText(mApp.mUser.phone);
		((TextView)findViewById(R.id.user_score)).setText(mApp.mUser.score + "分   ");
		((TextView)findViewById(R.id.user_money)).setText(mApp.mUser.frozen + "元   ");
		
		if (mApp.mUser.flag_renter == 1) {
			((ImageView)findViewById(R.id.user_renter)).setImageResource(R.drawable.renter);
		}
		if (mApp.mUser.flag_owner == 1) {
			((ImageView)findViewById(R.id.user_owner)).setImageResource(R.drawable.owner2);
		}
		
		ImageRequest imgRequest = new ImageRequest(mApp.mUser.avator_big, new Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap bit) {
				Bitmap bm = UtilsTools.toRoundBitmap(bit);
				((ImageView)findViewById(R.id.user_user)).setImageBitmap(bm);
			}
			
		}, 188, 188, Config.ARGB_8888, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError arg0) {
            }

        });
		mQueue.add(imgRequest);
	}
	
	//API 获取(登录)用户信息
		private void API_user_info() {
			// Sends uid as a query parameter; APPTools.getUserInfo both parses the reply into
			// mApp.mUser and reports whether that worked. On failure an errormsg field, if
			// present, is shown, and message 6 then closes the loading dialog without repainting.
			StringRequest stringRequest = new StringRequest(SysConfig.APIhost+"/user/info?uid=" + mApp.mUser.uid,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (APPTools.getUserInfo(response, mApp.mUser)) {
								myHandler.obtainMessage(5).sendToTarget();
							} else {
								JSONObject jo;
								try {
									jo = new JSONObject(response);
									if (jo.has("errormsg")) {
										String msg = jo.getString("errormsg");
										UtilsTools.MsgBox(mContext, msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								myHandler.obtainMessage(6).sendToTarget();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network failures show a message here and post message 6, which
							// closes the loading dialog.
							Log.e("TAG", error.getMessage(), error);
							UtilsTools.MsgBox(mContext, "网络错误");
							myHandler.obtainMessage(6).sendToTarget();
						}
					});
			mQueue.add(stringRequest);
		}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.user_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_set:
			startActivityForResult(new Intent(mContext, SettingActivity.class), 4101);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_user:
			startActivity(new Intent(mContext, UserDetailActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_msg:
			startActivity(new Intent(mContext, UserMsgCenterActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_fav:
			startActivity(new Intent(mContext, UserFavoriteActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_fin:
			// The finance screen opens only when the owner flag or the renter flag equals 1;
			// otherwise a message asks the user to finish verification.
			if (mApp.mUser.flag_owner != 1 && mApp.mUser.flag_renter != 1) {
				UtilsTools.MsgBox(mContext, "您还未通过认证，请先通过认证后再进行该操作");
			} else {
				startActivity(new Intent(mContext, UserFinanceActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;
		case R.id.user_share:
			// The invite link and text are rebuilt from the user's invite code on each tap, and
			// the WeChat and Weibo API objects are created and registered before the sheet is
			// shown.
			shareUrl = "http://invite.example/apps?inv_code=" + mApp.mUser.code;
			shareContent = "车主注册即送千元大礼包，约客注册领取多重优惠！邀请码"+mApp.mUser.code+"，有车e族月入3000+，无车e族方便实惠租好车。";
			wxApi = WXAPIFactory.createWXAPI(mContext, SysConfig.wxAppId, true);
			wxApi.registerApp(SysConfig.wxAppId);
			
			sinaApi = WeiboShareSDK.createWeiboAPI(mContext, SysConfig.sinaAppKey);
			showShareDialog(mContext);
			break;
		case R.id.user_feedback:
			startActivity(new Intent(mContext, UserSuggestActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_serivce:
			mCall();
			break;
		case R.id.user_more:
			startActivity(new Intent(mContext, UserMoreActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
			
		// Each layout id and its inner view id lead to the same screen, so either tap target
		// works.
		case R.id.user_reserve_layout:
		case R.id.user_reserve:
			startActivity(new Intent(mContext, RenterReserveActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_identification_layout:
		case R.id.user_identification:
			startActivity(new Intent(mContext, RenterAuthenActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_rentcar_layout:
		case R.id.user_rentcar:
			// The order screen receives SysConfig.OWNER under the Role extra.
			Intent mIntent = new Intent(mContext, OrderManageActivity.class);
			mIntent.putExtra("Role", SysConfig.OWNER);
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_mycar_layout:
		case R.id.user_mycar:
			// No screen opens directly; where the user lands depends on the car count the server
			// returns.
			API_get_car_count();
			break;
		default:
			break;
		}

	}

	/**
	 * A count above zero opens the car manager normally; zero or less opens it with add set to
	 * true through startActivityForResult with code 4352. A network error shows a message and
	 * opens nothing.
	 */
	private void API_get_car_count() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/car/list?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						int carCount = APPTools.getMyCarInfoListCount(response);
						if (carCount > 0) {
							startActivity(new Intent(mContext, OwnerCarManagerActivity.class));
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						} else {
							startActivityForResult(new Intent(mContext, OwnerCarManagerActivity.class).putExtra("add", true), 4352);
							overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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

	/**
	 * Asks for confirmation before dialing; ACTION_CALL places the call directly rather than
	 * opening the dialer, which needs the call-phone permission, and the cancel button does
	 * nothing.
	 */
	private void mCall() {
        new AlertDialog.Builder(mContext)
                .setTitle("拨打客服电话 " + "4000-123-456")
                .setPositiveButton("拨打",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface arg0,
                                    int arg1) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                intent.setData(Uri
                                        .parse("tel:"
                                                + "4000123456"));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton("取消", null).show();
    }
	
	/**
	 * Bound to the main thread that builds the activity; code 5 closes the dialog and repaints,
	 * code 6 only closes the dialog, and other codes are ignored.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				stopProgressDialog();
				initView();
				break;
			case 6:
				stopProgressDialog();
				break;
			default:
				break;
			}
			super.handleMessage(msg);

		}
	};
	
		//显示分享列表
		private void showShareDialog(Context context) {
			// The view is stretched to the full screen width and the window is anchored to the
			// bottom with its own animation; button listeners are bound after show, on views of
			// the same inflated layout.
			View mDialogview = getLayoutInflater().inflate(R.layout.mdialog_share, null);
			mDialogview.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
			dialog = new Dialog(context, R.style.Dialog_Fullscreen);
			dialog.setContentView(mDialogview);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.getWindow().setWindowAnimations(R.style.mystyle);//动画
			dialog.show();
			//绑定按钮事件
			mDialogview.findViewById(R.id.user_share_weixin).setOnClickListener(clickListener);
			mDialogview.findViewById(R.id.user_share_friend).setOnClickListener(clickListener);
			mDialogview.findViewById(R.id.user_share_weibo).setOnClickListener(clickListener);
			mDialogview.findViewById(R.id.user_share_cancle).setOnClickListener(clickListener);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 4101 from the settings screen is treated as logout; login
		// opens and this screen finishes.
		if (RESULT_OK == resultCode && requestCode == 4101) {
			// 登出
			Log.i(TAG, "UserCenter--onActivityResult——logout");
			startActivity(new Intent(mContext, LoginActivity.class));
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startProgressDialog();
		// The progress dialog is shown before the login check; message 5 or 6 from the user-info
		// answer dismisses it, and so does going to login; a fresh user-info request is sent on
		// every resume, so returning from a child screen refreshes the header.
		if (mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0) {
			API_user_info();
		} else {
			stopProgressDialog();
			// Login opens on top without finishing this activity, so each later resume while still
			// logged out opens login again.
			Intent intent = new Intent(mContext, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	@Override
	public void onBackPressed() {
		// Uses the same exit animation as the back row in onClick.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Reuses a dialog that is already held, so repeated resumes without a stop do not build a
	 * second instance.
	 */
	private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在加载中...");
        }
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is held, so messages 5 and 6 and the login branch of onResume
     * can each call it.
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
