/*
 * Serves as a home screen that routes taps to other screens, shows a first-run guide, and fills a
 * banner pager and its dots from a network index. On creation it queues a Volley request for
 * upgrade info and then one for the banner list; on resume it asks for hint counts when a user is
 * logged in. An accepted upgrade starts a background thread that streams the package to storage
 * and posts progress to myHandler. That handler updates the horizontal dialog and, on completion,
 * launches the installer and ends the process. Shared fields such as downloadUrl, description,
 * progress and mSavePath carry data between these steps.
 */
package cn.dalrinex;

import adapter.AdapterViewPager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.INDEX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class MainNewActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	/**
	 * Application object; its isLogin flag and mUser.uid decide which screens and requests are
	 * allowed.
	 */
	private APP mApp;
	private MainNewActivity mContext;
	/**
	 * One Volley queue created in initActivity; every API method adds its request here, and Volley
	 * delivers the listeners on the main thread.
	 */
	private RequestQueue mQueue;
	private String TAG = "dalrinex";

	/**
	 * Loading dialog shown while the car list request runs; stopProgressDialog nulls it, so the
	 * next start builds a fresh one.
	 */
	private CustomProgressDialog progressDialog = null;

	private ImageView guideView;

	private ViewPager mViewPager;
	/**
	 * Filled by the upgrade response: description becomes the dialog text and downloadUrl is read
	 * by the download thread, which can only start from that dialog.
	 */
	protected String downloadUrl, description;
	protected LinearLayout DotLayout;
	/**
	 * Banner entries parsed from the index response; each supplies an image, a link and a title.
	 */
	protected ArrayList<INDEX> mIndexList;

	/**
	 * The download loop keeps reading only while this stays false.
	 */
	private boolean cancelUpdate = false;
	/**
	 * Message codes that the download thread posts to myHandler.
	 */
	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FINISH = 2;

	private static final String APK_NAME = "dalrinex.apk";
	/**
	 * Set by the download thread and read again by installApk, so installing depends on a download
	 * run having set it first.
	 */
	private String mSavePath;
	/**
	 * Download percentage written by the thread and read by myHandler when it receives
	 * DOWNLOADING.
	 */
	private int progress;
	private ProgressDialog mProgress;
	private SharedPreferences userInfo;

	/**
	 * Guide step counter: 0 shows the second image, 1 shows the third, and 2 hides the guide;
	 * later taps only increment it.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);

		initActivity();
	}

	/**
	 * userInfo must be assigned before initView reads it; the upgrade and index requests both run
	 * asynchronously, so their responses may arrive in either order.
	 */
	private void initActivity() {
		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);

		findViewById(R.id.main_owner).setOnClickListener(this);
		findViewById(R.id.main_renter).setOnClickListener(this);
		findViewById(R.id.main_more).setOnClickListener(this);
		findViewById(R.id.main_discover).setOnClickListener(this);
		findViewById(R.id.main_order).setOnClickListener(this);

		guideView = ((ImageView) findViewById(R.id.main_guide));
		guideView.setOnClickListener(this);

		mViewPager = ((ViewPager) findViewById(R.id.main_viewpager));
		mViewPager.setOnPageChangeListener(this);
		DotLayout = ((LinearLayout) findViewById(R.id.DotLayout));

		// Mode 0 is private mode; the preference file holds the version at which the guide was
		// last finished.
		userInfo = getSharedPreferences("user_info", 0);

		CheckUpdate();

		initView();

	}

	private void initViewpager() {
		API_app_index();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.main_order:
			// Order management needs a login and a non-empty uid; otherwise the login screen opens
			// instead.
			if (mApp.isLogin && mApp.mUser.uid != null
					&& mApp.mUser.uid.length() > 0) {
				startActivity(new Intent(mContext, OrderManageNewActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;
		case R.id.main_renter:
			startActivity(new Intent(mContext, MainActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.main_owner:
			if (mApp.isLogin && mApp.mUser.uid != null
					&& mApp.mUser.uid.length() > 0) {
				// The loading dialog stays up until the car list request's success or error
				// listener dismisses it.
				startProgressDialog();
				API_get_car_count();
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;
		case R.id.main_discover:
			// No login check here; whatever uid the user object holds is appended as the query
			// value.
			Intent i = new Intent(mContext, WebViewActivity.class);
			i.putExtra("Url", SysConfig.discover + "?uid=" + mApp.mUser.uid);
			i.putExtra("Title", "发现");
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			break;
		case R.id.main_more:
			startActivity(new Intent(mContext, UserCenterNewActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.main_guide:

			switch (count) {
			case 0:
				guideView.setBackgroundResource(R.drawable.guide_02);
				break;
			case 1:
				guideView.setBackgroundResource(R.drawable.guide_03);
				break;
			case 2:
				guideView.setVisibility(View.GONE);
				// Storing the app version marks the guide as done, because initView shows it only
				// while this value is empty.
				userInfo.edit()
						.putString("main_showed", UtilsTools.GetAppVersion(mContext)).commit();
				break;

			}
			count++;

			break;
		default:
			break;

		}
	}

	private void CheckUpdate() {
		API_user_upgrade();
	}

	/**
	 * 检测软件更新
	 */
	private void API_user_upgrade() {

		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/upgrade?platform=2", new Response.Listener<String>() {

			@SuppressWarnings("deprecation")
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String version = jsonObject.getString("version");
					int force_update = jsonObject.getInt("force_update");
					downloadUrl = jsonObject.getString("download");
					description = jsonObject.getString("description");
					// Any case-insensitive difference from the installed version counts, not only
					// a newer one; force_update 1 opens a skippable dialog, 2 a forced one, and
					// any other value shows nothing.
					if (!version.equalsIgnoreCase(UtilsTools
							.GetAppVersion(mContext))) {
						if (force_update == 1) {
							showUpdateDialog(false);
						} else if (force_update == 2) {
							showUpdateDialog(true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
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
	 * Looks up the user's cars and opens the owner screen once the list arrives, so the screen can
	 * open in a mode that depends on the count.
	 */
	private void API_get_car_count() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/list?uid=" + mApp.mUser.uid, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				stopProgressDialog();
				Intent i1 = new Intent(mContext, OwnerCarManagerActivity.class);
				int carCount = APPTools.getMyCarInfoListCount(response);
				// With a count of 0 the extra "add" is set to true; one or more cars opens the
				// screen without it.
				if (carCount < 1) {
					i1.putExtra("add", true);
				}

				startActivity(i1);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
				stopProgressDialog();
			}
		});
		mQueue.add(stringRequest);
	}

	/**
	 * Builds one page and one indicator dot for each index entry, then hands the pages to the
	 * pager.
	 */
	private void API_app_index() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/app/index", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				mIndexList = APPTools.getIndexList(response);
				if (mIndexList.size() > 0) {
					final ArrayList<View> views = new ArrayList<View>();

					for (int i = 0; i < mIndexList.size(); i++) {
						ImageView iv = new ImageView(mContext);

						final String link = mIndexList.get(i).link;
						final String title = mIndexList.get(i).title;

						// If loading the image or setting the listener throws, that page is not
						// added, but the dot below is still created for the entry.
						try {

							ImageLoaderUtil.loadImageMainIndex(mIndexList.get(i).img, iv);
							iv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mContext,
											WebViewActivity.class);
									// The uid and flag are joined with "&", so they extend a query
									// string the link already carries.
									intent.putExtra("Url",
											link + "&uid=" + mApp.mUser.uid
													+ "&flag=adr");
									intent.putExtra("Title", title);
									startActivity(intent);
									overridePendingTransition(R.anim.slide_in_right,
											R.anim.slide_out_left);
								}
							});
							views.add(iv);

						} catch (Exception e) {
						}

						// 底部指示小点
						ImageView dot = new ImageView(mContext);
						// Each dot is 20 by 20 pixels with 5-pixel side margins.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
						layoutParams.setMargins(5, 0, 5, 0);
						dot.setLayoutParams(layoutParams);
						dot.setImageResource(R.drawable.no);
						DotLayout.addView(dot);
					}

					// The first dot is highlighted only when there are at least two dots; later
					// highlighting comes from onPageSelected.
					if (DotLayout.getChildCount() > 1)
						((ImageView) DotLayout.getChildAt(0))
								.setImageResource(R.drawable.dot);

					mViewPager.setAdapter(new AdapterViewPager(views));
					mViewPager.setCurrentItem(0);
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
	 * Refreshes the badge on the "more" button and the order icon from the server's pending
	 * counts; no error listener is passed.
	 */
	private void API_getHint() {
		StringRequest request = new StringRequest(SysConfig.APIhost
				+ "/user/hint?uid=" + mApp.mUser.uid,

		new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);

				try {

					JSONObject jsonObject = new JSONObject(response);

					int message = jsonObject.getInt("message");
					int agreed_request_num = jsonObject
							.getInt("agreed_request_num");
					int car_requested_num = jsonObject
							.getInt("car_requested_num");
					int cashOut = jsonObject
							.getInt("balance");
					// The "more" badge shows when any of the four counts is positive, e.g. message
					// 0 and balance 3 makes it visible.
					if (message <= 0 && cashOut <= 0 && agreed_request_num <= 0 && car_requested_num <= 0) {
						findViewById(R.id.main_more_dot).setVisibility(
								View.INVISIBLE);
					} else {
						findViewById(R.id.main_more_dot).setVisibility(
								View.VISIBLE);
					}

					// The order icon switches to its badged variant only for agreed or incoming
					// request counts.
					if (agreed_request_num > 0 || car_requested_num > 0) {
						((ImageView) findViewById(R.id.main_order))
								.setImageResource(R.drawable.main_order_dot);
					} else {
						((ImageView) findViewById(R.id.main_order))
								.setImageResource(R.drawable.main_order);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, null);

		mQueue.add(request);

	}

	/**
	 * Starts the banner request, then reveals the guide only when no finished-guide version has
	 * been stored.
	 */
	private void initView() {
		initViewpager();
		String showed = userInfo.getString("main_showed", "");
		if(showed.length() < 1){
			guideView.setVisibility(View.VISIBLE);
		}
	}

	// 更新应用的对话框
	@SuppressWarnings("deprecation")
	private void showUpdateDialog(boolean force) {
		AlertDialog.Builder build = new AlertDialog.Builder(mContext);
		// This title is replaced below by one of the two branch titles.
		build.setTitle("提示");
		build.setMessage(description);
		build.setPositiveButton("更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// 创建ProgressDialog对象
				mProgress = new ProgressDialog(mContext);
				mProgress.setTitle("正在下载");
				mProgress.setMessage("请稍候...");
				// 设置进度条风格，风格为长形
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// 设置ProgressDialog 是否可以按退回按键取消
				mProgress.setCancelable(false);

				// 让ProgressDialog显示
				mProgress.show();

				// 下载文件
				downloadApk();
			}
		});
		// A forced update has no cancel button and cannot be dismissed with back; otherwise a
		// cancel button just closes the dialog.
		if (force) {
			build.setTitle("检测到新版本，需要更新！");
			build.setCancelable(false);
		} else {
			build.setTitle("检测到新版本，是否要更新？");
			build.setNegativeButton("取消", null);
		}
		build.show();
	}

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// 启动新线程下载软件
		new downloadApkThread().start();
	}

	/**
	 * 下载文件线程
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					mSavePath = SysConfig.SDCardPath + "download";
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdirs();
					}
					URL url = new URL(downloadUrl);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					File apkFile = new File(mSavePath, APK_NAME);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						// Each pass adds the bytes read and recomputes the percent, e.g. length
						// 2048 after one full 1024-byte chunk gives 50.
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						myHandler.sendEmptyMessage(DOWNLOADING);
						// A read of zero or fewer bytes ends the loop and asks the handler to
						// install.
						if (numread <= 0) {
							// 下载完成
							myHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mProgress.dismiss();
		}
	};

	/**
	 * Returns quietly if the file is missing; otherwise it opens the file with the package-archive
	 * MIME type and then ends this process.
	 */
	private void installApk() {
		File apkfile = new File(mSavePath, APK_NAME);
		if (!apkfile.exists()) {
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		// 杀死该应用进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 下载处理
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				stopProgressDialog();
			}
			switch (msg.what) {
			case DOWNLOADING:
				// 更新进度条
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The dialog is built only when none exists, so repeated calls reuse it.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 双击退出事件
	 */
	private boolean isExit = false;

	@Override
	public void onBackPressed() {
		if (isExit) {
			finish();
		} else {
			isExit = true;
			// Clears the flag after two seconds so a later single press only shows the hint again.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					isExit = false;
				}
			}, 2000L);
			UtilsTools.MsgBox(mContext, "再按一次退出程序");
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hint counts are refreshed on each return to this screen, but only for a logged-in user
		// with a non-empty uid.
		if (mApp.isLogin && mApp.mUser.uid.length() > 0) {
			API_getHint();
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		// Highlights the dot whose index equals the selected page and resets every other dot.
		for (int i = 0; i < DotLayout.getChildCount(); i++) {
			ImageView iv = (ImageView) DotLayout.getChildAt(i);
			if (i == arg0)
				iv.setImageResource(R.drawable.dot);
			else
				iv.setImageResource(R.drawable.no);
		}
	}

}
