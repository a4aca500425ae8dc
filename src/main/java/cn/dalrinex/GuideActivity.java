/*
 * Runs the launch screen: it checks connectivity, then shows either a first-run guide or a splash
 * that logs in automatically. With no network a dialog offers the system settings or quitting, and
 * returning from settings (request 5120) repeats the whole check. A version string saved in the
 * "user_info" preferences chooses the path. If present, the stored city and credentials are
 * restored, the splash appears after 800 ms and a login POST is queued. Either login outcome opens
 * MainNewActivity and finishes. Otherwise a four-page image pager with a dot indicator is shown,
 * and its start button saves the app version so later launches skip the guide.
 */
package cn.dalrinex;

import adapter.AdapterViewPager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;

import constants.APP;
import constants.SysConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import opt.APPTools;

import tools.UtilsTools;

/**
 * 启动引导页——首屏
 */
public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private Context mContext;
	private String TAG = "dalrinex";
	/**
	 * Passed to both MobclickAgent.onPageStart and onPageEnd, so the start and end of this page's
	 * analytics match.
	 */
	private String mPageName = "GuideActivity"; //页面标识

	private RelativeLayout splashLayout;
	private RelativeLayout guideLayout;
	private ViewPager guideViewPager;
	private ImageView guideFlag;
	private ArrayList<View> mViews;
	private AdapterViewPager mPagerAdapter;
	/**
	 * One indicator image per guide page, read by onPageSelected with the page index. Its order
	 * and length must match the four views added in ShowViewPager.
	 */
	private int dots[] = { R.drawable.dot_one, R.drawable.dot_two,
			R.drawable.dot_three, R.drawable.dot_four };

	private APP mApp;
	private RequestQueue mQueue;

	/**
	 * Assigned only in initActivity's connected branch, which is also the only branch that can
	 * show the guide and its start button.
	 */
	private SharedPreferences userInfo; // 用户偏好参数设置
	/**
	 * Loaded from preferences before autoLogin runs and read when Volley asks for the POST form
	 * fields.
	 */
	private String strInputUsername;
	private String strInputPassword;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =this;
		setContentView(R.layout.activity_guide);

		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		
		splashLayout = (RelativeLayout) findViewById(R.id.splashLayout);
		guideLayout = (RelativeLayout) findViewById(R.id.guideLayout);
		findViewById(R.id.guideStart).setOnClickListener(this);
		
		this.initActivity();
	}

	/**
	 * 初始化 需要显示Launch,网络判断，自动登录
	 */
	private void initActivity() {
		// When there is no network, neither the splash nor the guide is shown until initActivity
		// runs again from onActivityResult.
		if (isNetworkConnected(mContext)) {
			userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
			String version = userInfo.getString("version", "");
			// Uses length > 1 rather than non-empty. The "" default (never saved) leads to the
			// guide, while a saved version such as "1.0" (length 3) leads to splash and
			// auto-login.
			if (version.length() > 1) {
				strInputUsername = userInfo.getString("name", "");
				strInputPassword = userInfo.getString("pass", "");
				
				// Stored values come back into the shared APP object; the defaults apply when
				// nothing was saved.
				mApp.PickedCity = userInfo.getString("city", "北京");
				mApp.PickedCityCode = userInfo.getString("code", "010");
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// The 800 ms delay runs on the main thread, so the view changes and the
						// request start there.
						guideLayout.setVisibility(View.GONE);
						splashLayout.setVisibility(View.VISIBLE);
						autoLogin();
					}
				}, 800);
				
			} else {
				guideLayout.setVisibility(View.VISIBLE);
				splashLayout.setVisibility(View.GONE);
				ShowViewPager();
			}
		} else {
			new AlertDialog.Builder(mContext).setMessage("请打开网络连接")
			.setNegativeButton("设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Intent intent = new Intent("android.settings.SETTINGS");
							// Request code 5120 is matched in onActivityResult, which rechecks
							// connectivity after the user comes back from settings.
							startActivityForResult(intent, 5120);
						}
					}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
							// Cancelling closes this activity, since the app cannot continue
							// offline.
							finish();
						}
					}).show();
		}
	}

	/********** ViewPager start **********/
	private void ShowViewPager() {
		guideViewPager = (ViewPager) findViewById(R.id.guideViewPager);
		guideFlag = (ImageView) findViewById(R.id.guideFlag);
		guideViewPager.setOnPageChangeListener(this);
		mViews = new ArrayList<View>();
		ImageView ivOne = new ImageView(mContext);
		ivOne.setImageResource(R.drawable.guide_one);
		ImageView ivTwo = new ImageView(mContext);
		ivTwo.setImageResource(R.drawable.guide_two);
		ImageView ivThree = new ImageView(mContext);
		ivThree.setImageResource(R.drawable.guide_three);
		ImageView ivFour = new ImageView(mContext);
		ivFour.setImageResource(R.drawable.guide_four);
		mViews.add(ivOne);
		mViews.add(ivTwo);
		mViews.add(ivThree);
		mViews.add(ivFour);
		mPagerAdapter = new AdapterViewPager(mViews);
		guideViewPager.setAdapter(mPagerAdapter);
	}
	@Override
	public void onPageScrolled(int num, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int num) {
	}

	@Override
	public void onPageSelected(int num) {
		// num runs from 0 to 3 for the four pages, which matches the length of dots.
		guideFlag.setImageResource(dots[num]);
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.guideStart){
			// Saving the version makes the next launch pass the length > 1 check and go straight
			// to splash and auto-login. commit writes synchronously before the activity is left.
			userInfo.edit().putString("version", UtilsTools.GetAppVersion(mContext)).commit(); //记录版本号
			startActivity(new Intent(mContext, MainNewActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			finish();
		}
	}	 
	/********** ViewPager end **********/
	
	/**
	 * 自动登录
	 */
	private void autoLogin() {
		String url = SysConfig.APIhost + "/user/login";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String outJson) {
						Log.i(TAG, outJson);
						// The boolean from APPTools.getUserInfo, which receives the response and
						// mApp.mUser, decides the login state.
						if (APPTools.getUserInfo(outJson, mApp.mUser)) {

							// 登录成功，推送绑定用户标签
							Set<String> tagSet = new LinkedHashSet<String>();
							// The user's uid becomes the only push tag, and the alias is left
							// null.
							tagSet.add(mApp.mUser.uid);
							JPushInterface.setDebugMode(false);
							JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, null);
							mApp.isLogin = true;
						} else {
							mApp.isLogin = false;
						}
						// Both the success and failure outcomes open the main page; only
						// mApp.isLogin differs.
						startActivity(new Intent(mContext,MainNewActivity.class));
						finish();
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
						// 登录失败也进入首页，未登录
						mApp.isLogin = false;
						startActivity(new Intent(mContext,MainNewActivity.class));
						finish();
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", strInputUsername);
				map.put("password", strInputPassword);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/** 判断网络是否连接 */
	private boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network this is null, and the method returns false.
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	public void jump(View view) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the settings request from the offline dialog triggers a recheck.
		if (requestCode == 5120) {
			initActivity();
		}
	}
	
	/** 统计 */
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking here is paired with the session call, and onPause ends both in the
		// matching order.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);
	}
}
