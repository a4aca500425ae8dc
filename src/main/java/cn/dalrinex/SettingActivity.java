/*
 * Runs a settings screen whose rows open help, suggestion, about and recommendation screens, check
 * for an app update, or log the user out. Server calls share one Volley queue, and their callbacks
 * post numbered messages to myHandler, which does the screen work: 256 clears the login state and
 * closes the screen, 55 reports that the version is current, and 56 and 57 show the update dialog.
 * Accepting an update registers UpdateReceiver and binds UpdateService, whose connection callback
 * starts the download into mSavePath. The download-complete broadcast starts the installer and
 * releases both the receiver and the binding.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import service.UpdateService;

import tools.UtilsTools;

/**
 * 我的--设置界面
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	private String TAG = "dalrinex";
	private APP mApp;
	private Context mContext;
	private RequestQueue mQueue;

	private String version;
	/**
	 * Read from the upgrade response: 1 posts message 56 and shows a dialog with a cancel button,
	 * 2 posts 57 and shows a non-cancelable one, and any other value shows nothing.
	 */
	private int force_update;
	private String downloadUrl;
	protected String description; // 更新内容描述
	/**
	 * Set when the update button is accepted and reset to null after the download-complete
	 * broadcast. showMyDialog checks it to avoid registering and binding twice, and onDestroy
	 * checks it to decide whether to unregister and unbind.
	 */
	private UpdateReceiver mUpdateReceiver;
	/**
	 * Set in the dialog's update button before bindService runs, so it is already filled when
	 * onServiceConnected and installApk read it.
	 */
	private String mSavePath;
	private UpdateService mUpdateService;

	private final String APK_NAME = "dalrinex.apk";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		mContext = this;
		mApp = (APP) getApplication();
		// One queue per activity, used by all three API methods.
		mQueue = Volley.newRequestQueue(mContext);

		findViewById(R.id.user_setting_ll_about).setOnClickListener(this);
		findViewById(R.id.user_setting_ll_help).setOnClickListener(this);
		// This back row and onBackPressed close the screen with the same slide animation.
		findViewById(R.id.user_setting_back).setOnClickListener(this);
		findViewById(R.id.user_setting_ll_update).setOnClickListener(this);
		findViewById(R.id.user_setting_ll_support).setOnClickListener(this);
		findViewById(R.id.user_setting_log_out).setOnClickListener(this);
		findViewById(R.id.user_setting_ll_junk).setOnClickListener(this);
		findViewById(R.id.user_setting_ll_suggest).setOnClickListener(this);
		((TextView) findViewById(R.id.user_setting_update))
				.setText(UtilsTools.GetAppVersion(mContext) + " ");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_setting_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_setting_ll_update:
			API_user_upgrade();
			break;
		case R.id.user_setting_ll_help:
			Intent mIntent = new Intent(mContext, WebViewActivity.class);
			mIntent.putExtra("Url", "http://appvendor.example/regulation/rules");
			mIntent.putExtra("Title", "用户帮助");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_setting_ll_suggest:
			startActivity(new Intent(this, UserSuggestActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_setting_ll_about:
			startActivity(new Intent(this, AboutActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_setting_ll_junk:
			startActivity(new Intent(this, SettingRecommendActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.user_setting_log_out:// 退出
			new AlertDialog.Builder(mContext)
					.setMessage("确定退出吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The cancel and logout requests are queued one after the other, and
							// the logout does not wait for the cancel to answer.
							if (mApp.isBroadcasting)
								API_order_requestcancel();

							API_user_logout();

						}
					}).setNegativeButton("取消", null).show();
			break;

		default:
			break;
		}

	}

	// 取消当前的约车请求
	private void API_order_requestcancel() {
		Log.d(TAG, "API_order_requestcancel");
		StringRequest stringRequest = new StringRequest(Request.Method.POST, SysConfig.APIhost
				+ "/order/requestcancel", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 响应
				Log.i("TAG", response);
				if (response.contains("succ")) {

				} else {

				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The request id is concatenated with an empty string to turn it into the String
				// value that the form map needs.
				map.put("requestid", mApp.mRequestid + "");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	// 退出登录
	private void API_user_logout() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, SysConfig.APIhost
				+ "/user/logout", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 响应
				Log.i(TAG, "API_user_logout = " + response);
				// Success is judged by a "succ" substring, not by parsing JSON. Any other body
				// counts as failure, and its errormsg is shown if the body parses and has one.
				if (response.contains("succ")) {
					// The state changes and finish run in myHandler under message 256, not in this
					// callback.
					myHandler.obtainMessage(256).sendToTarget();
				} else {
					myHandler.obtainMessage(257).sendToTarget();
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
				myHandler.obtainMessage(257).sendToTarget();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Volley calls getParams when it builds the POST body, so uid is read from mUser
				// at send time, not when the request is created.
				map.put("uid", mApp.mUser.uid);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Dispatches the request results by message code. Code 257, sent on logout failure, has no
	 * case here and is ignored.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 256: // 退出
				// Clearing isBroadcasting keeps a later logout from sending the cancel request
				// again.
				mApp.isLogin = false;
				mApp.isBroadcasting = false;
				JPushInterface.stopPush(getApplicationContext());

				// 清空密码，登录状态变更为未登录
				getSharedPreferences("user_info", MODE_PRIVATE).edit()
						.putString("pass", "")
						.putBoolean("isLogin", false).commit();

				// RESULT_OK tells the launching activity that the user has logged out.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			case 55:
				UtilsTools.MsgBox(mContext, "您当前版本已为最新版本");
				break;
			case 56:
				showMyDialog(false);
				break;
			case 57:
				showMyDialog(true);
				break;
			}
		};
	};

	// 获取检查更新
	private void API_user_upgrade() {
		// This constructor has no method argument, so it sends a GET request. The platform=2 query
		// parameter is part of the URL.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/user/upgrade?"
				+ "platform=2", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					version = jsonObject.getString("version");
					force_update = jsonObject.getInt("force_update");
					downloadUrl = jsonObject.getString("download");
					description = jsonObject.getString("description");

					// Only a case-insensitive exact match counts as current. For example, a server
					// version of "1.1.0" with "1.2.0" installed still falls through to the
					// force_update checks, because no ordering is compared.
					if (version.equalsIgnoreCase(UtilsTools.GetAppVersion(mContext))) {
						myHandler.obtainMessage(55).sendToTarget();
					} else if (force_update == 1) {
						myHandler.obtainMessage(56).sendToTarget();
					} else if (force_update == 2) {
						myHandler.obtainMessage(57).sendToTarget();
					}

				} catch (JSONException e) {
					// getString and getInt throw when a key is missing, so a response without,
					// say, description also ends up here.
					e.printStackTrace();
					UtilsTools.MsgBox(mContext, "获取更新信息失败");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络异常");
			}
		});
		mQueue.add(stringRequest);
	}

	private void showMyDialog(boolean forceUpdate) {
		AlertDialog.Builder build = new AlertDialog.Builder(mContext);
		build.setTitle("检测到新版本，是否要更新？");
		build.setMessage(description);

		build.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 判断是否挂载了SD卡
				String storageState = Environment.getExternalStorageState();
				// The download goes ahead only when external storage is mounted for read and
				// write.
				if (storageState.equals(Environment.MEDIA_MOUNTED)) {
					mSavePath = SysConfig.SDCardPath + "download";
					File file = new File(mSavePath);
					if (!file.exists()) {
						file.mkdirs();
					}

					if (mUpdateReceiver == null) { // 已在下载时不再注册、绑定
						mUpdateReceiver = new UpdateReceiver();
						IntentFilter filter = new IntentFilter();
						filter.addAction("cn.service.DOWNLOAD_OK");
						registerReceiver(mUpdateReceiver, filter);

						// BIND_AUTO_CREATE creates the service if needed. The download itself
						// starts in conn.onServiceConnected once the binder arrives.
						bindService(new Intent(mContext, UpdateService.class), conn, BIND_AUTO_CREATE);
					}
					UtilsTools.MsgBox(mContext, "正在后台下载");
				} else {
					UtilsTools.MsgBox(mContext, "SD卡没有读写权限，下载失败");
				}

			}
		});
		// A forced update has no cancel button, and back or an outside touch cannot dismiss it.
		// Only the update button closes it.
		if (forceUpdate) {
			build.setCancelable(false);
		} else {
			build.setNegativeButton("取消", null);
		}

		build.show();
	}

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to UpdateService.UpdateBinder to reach the service instance
			// directly.
			mUpdateService = ((UpdateService.UpdateBinder) binder).getService();
			mUpdateService.initNoti();
			// initNoti is called before downLoad. The URL comes from the last upgrade response and
			// the folder from the update button.
			mUpdateService.downLoad(downloadUrl, mSavePath, APK_NAME);
		}

		public void onServiceDisconnected(ComponentName name) {
			unregisterReceiver(mUpdateReceiver);
		}
	};

	class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for this action, and the check guards any other
			// intent that reaches it.
			if ("cn.service.DOWNLOAD_OK".equals(intent.getAction())) {
				installApk();
				// Unbinding and unregistering here, then setting the field to null, keeps
				// onDestroy from releasing them again and lets a later update register anew.
				unbindService(conn);
				unregisterReceiver(this);
				mUpdateReceiver = null;
			}
		}
	}

	private void installApk() {
		File apkfile = new File(mSavePath, APK_NAME);
		// If the APK is missing, nothing is launched and the process keeps running.
		if (apkfile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			startActivity(intent);
			// Ends this app's process right after the installer activity is started.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver and binding exist only while a download is in flight, so they are released
		// only in that case.
		if (mUpdateReceiver != null) {
			unregisterReceiver(mUpdateReceiver);
			unbindService(conn);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
