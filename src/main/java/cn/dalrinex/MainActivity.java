/*
 * Shows rental cars near the user in two views, a pull-to-refresh list and pins on an AMap map,
 * and lets a logged-in user broadcast a car request for a chosen pickup and return time. Location
 * fixes arrive in onLocationChanged. The first fix runs case 768 of myHandler, which centres the
 * map, loads the list and checks the located city against the local "city" table. Volley responses
 * refill mUseableCarList and mCarIconList and post message codes to myHandler, which rebuilds or
 * refreshes the list adapter. A broadcast starts with an initiate request, then runs a one-hour
 * count-up timer and a 3-second poll of the reply count until it times out, is cancelled or the
 * activity is destroyed. mApp.isBroadcasting carries that state across onPause and onResume.
 */
package cn.dalrinex;

import adapter.AdapterCarMain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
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

import database.DBM;

import entity.CARINFO;
import entity.CarIconList;
import entity.LOCATION;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshBase.Mode;
import pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UtilsTools;

/**
 * The activity is its own map location source and its own listener for every map, geocoder, picker
 * and click callback, so all of them read and write the same fields below on the main thread.
 */
public class MainActivity extends Activity implements LocationSource,
		AMapLocationListener, OnGeocodeSearchListener, OnCameraChangeListener,
		OnMarkerClickListener, OnInfoWindowClickListener, InfoWindowAdapter,
		OnClickListener, OnItemClickListener, OnValueChangeListener,
		OnTouchListener, OnMapClickListener {
	private String TAG = "dalrinex";

	/**
	 * The two broadcast panels: case 5 of myHandler hides the "no response" one and shows the
	 * other once the polled reply count is above zero.
	 */
	private LinearLayout ll_no_response, ll_response;
	/**
	 * Application-wide state read and written here: current location, located and picked city,
	 * picked city code, login flag, user id, request id and isBroadcasting.
	 */
	private APP mApp;
	private Context mContext;
	private RequestQueue mQueue;
	private Handler mBroadcastHandler;
	private Runnable mBroadcastRunnable;
	/**
	 * Rows of the list view. API_car_usablelist replaces this object, the pull-down refresh clears
	 * and refills it in place, and the pull-up load appends to it.
	 */
	private ArrayList<CARINFO> mUseableCarList;
	/**
	 * Cars drawn as map pins. Each pin's title is its index in this list, so render and
	 * onInfoWindowClick turn the title back into an element of it.
	 */
	private ArrayList<CarIconList> mCarIconList;
	/**
	 * Map centre, kept current by onCameraChangeFinish. It is sent as the long/lat of a car
	 * request, so a request uses the point under the centre icon, not the user's fix.
	 */
	private LOCATION mCenterPosition;
	/**
	 * Reply count from the latest poll; case 5 shows it and the broadcast timer's onFinish reads
	 * it to choose its dialog.
	 */
	private int mResponseNum;
	private AdapterCarMain mAdapter;
	/**
	 * Helper over the local "city" table, created again by checkIsOpen and by case 768 before each
	 * use.
	 */
	public DBM mDBM;
	/**
	 * Address parts from the latest location fix, shown by render in the location marker's info
	 * window.
	 */
	private String addressProvince = "", addressCity = "", addressDistrict = "",
			addressStreet = "";
	/**
	 * Loading dialog built lazily by startProgressDialog; stopProgressDialog sets it back to null,
	 * so the next start builds a fresh one.
	 */
	private CustomProgressDialog progressDialog = null;
	/**
	 * Download percentage written by the download thread and read by myHandler when it handles
	 * DOWNLOADING.
	 */
	private int progress;
	private ProgressDialog mProgress;
	/**
	 * isLocated becomes true after the first fix has run case 768, so later fixes only move the
	 * location marker.
	 */
	private boolean isLocated = false, isExit = false;
	protected String description;

	private PullToRefreshListView mListView;

	/**
	 * The two values mType takes: 1 while the map is shown, 2 while the list is shown.
	 */
	private static int flag_map = 1, flag_list = 2;
	/**
	 * Static, so shared by all instances of this activity in the process. mOrderby is 2 for the
	 * distance sort and 1 for the price sort; mPage is the list page the next request asks for.
	 */
	private static int mOrderby = 2, mPage = 1;
	/**
	 * Starts as flag_list in initActivity, and the switch button toggles it. Case 256 reads it to
	 * decide whether to rebuild the list adapter.
	 */
	private int mType;
	private TextView Tv_dis, Tv_price, Tv_city;

	private ImageView mBroadcast_btn;
	private MapView mapView;
	private AMap aMap;

	private UiSettings mUiSettings;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy aMapManager;
	private GeocodeSearch geocoderSearch;
	/**
	 * mCarMarker is the currently selected car pin, drawn with the pin_act icon; selecting another
	 * pin or tapping the map puts the plain pin icon back on it.
	 */
	private Marker mLocationMarker, mCarMarker;
	// a car's info window that render filled from the server; the map shows it again in place of a new one
	private View mInfoWindow;

	/**
	 * One bottom-aligned dialog serves both the start and the end picker; whichDialog tells
	 * onValueChange which date a scroll belongs to.
	 */
	private Dialog dialog;

	/**
	 * Pickers for year, month, day, hour and minute, in that order.
	 */
	private NumberPicker np1, np2, np3, np4, np5;
	private Button btn_dialog_ok;
	private TextView tv_dialog_title;

	private TextView Tv_start, Tv_end;
	private String start_time, end_time;

	/**
	 * YY, MM_1 and DD_1 hold the start date and YY_2, MM_2 and DD_2 the end date; HH and MIN are
	 * shared by both. All are strings, padded to two digits when a picker is confirmed.
	 */
	private String YY, YY_2, MM_1, MM_2, DD_1, DD_2, HH, MIN;
	/**
	 * 0 while the start picker is open, 1 while the end picker is open.
	 */
	private int whichDialog;

	/**
	 * Each flag is set when its picker is confirmed and cleared when checkTime rejects that side;
	 * checkTime runs only once both are set.
	 */
	private boolean flag_start = false, flag_end = false;
	/**
	 * True when a request may be sent. Cancelling a broadcast sets it false and a 300000 ms (five
	 * minute) timer sets it back.
	 */
	private boolean isColdDown = true;
	private long coldDownSecond;
	private CountDownTimer waitTimer, coldDownTimer;
	/**
	 * Elapsed broadcast time, counted up by the one-second ticks of waitTimer.
	 */
	private long waitSecond, waitMin;
	private TextView second_of_Broadcast, min_of_Broadcast,
			response_num_of_Broadcast;
	/**
	 * Vertical bounce for the centre pin and a diagonal bounce for its shadow, both replayed on
	 * every camera change.
	 */
	private TranslateAnimation anim_trans_v, anim_trans_h;

	private ImageView img_loc, img_shadow;

	/**
	 * Main-thread handler for list, download, reply-count and first-fix messages. Each message
	 * first dismisses the loading dialog if it is showing, so a list request started with
	 * startProgressDialog ends it on any reply.
	 */
	public Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				stopProgressDialog();
			}
			switch (msg.what) {
			// Non-empty first page: the adapter is rebuilt only while the list view is shown; in
			// map mode nothing is redrawn.
			case 256:
				if (mType != flag_map) {
					initListView();
				}
				break;
			// Empty first page: updateList hands the adapter the new, empty list, creating an
			// adapter if none exists yet.
			case 257:
				updateList();
				break;
			case 258:
				updateList();
				break;
			// DOWNLOADING is 1 and DOWNLOAD_FINISH is 2, so they do not clash with the other codes
			// in this switch.
			case DOWNLOADING:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			// Sent by API_order_getresponsenum after it stores mResponseNum; a count of zero
			// leaves the "no response" panel as it is.
			case 5:
				if (mResponseNum > 0) {
					ll_no_response.setVisibility(View.GONE);
					ll_response.setVisibility(View.VISIBLE);
					mBroadcast_btn.setImageResource(R.drawable.main_callback_act);
					response_num_of_Broadcast.setText(mResponseNum + "");
				}
				break;
			// First location fix. onLocationChanged calls handleMessage directly with this code,
			// so this branch runs at once inside that callback instead of being queued.
			case 768:
				// 去掉城市名末尾的"市"，没有则保留原名
				int cityEnd = addressCity.indexOf("市");
				// indexOf finds the first 市, so anything after it is dropped as well; when there
				// is none (-1) the name is kept whole.
				mApp.LocationCity = cityEnd >= 0 ? addressCity.substring(0,
						cityEnd) : addressCity;
				// The zoom is applied at once, then the camera glides over 500 ms to the fix just
				// stored in mApp.mLocation.
				aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
				aMap.animateCamera(CameraUpdateFactory
						.changeLatLng(new LatLng(mApp.mLocation.lat,
								mApp.mLocation.lon)), 500, null);
				// Adds the user's marker; mLocationMarker must exist before later fixes, because
				// those only move it.
				initLocationMarker();
				isLocated = true;
				// Reset to the distance sort on page 1 so the first list built from a real
				// position starts from the nearest cars.
				mOrderby = 2;
				mPage = 1;
				API_car_usablelist();
				// If the located city is not in the table, only a notice is shown. If it is open
				// and already the picked city, no dialog appears and no pin request is made here.
				if (!checkIsOpen(mApp.LocationCity)) {
					UtilsTools.MsgBox(mContext, "我们还未开通您所在城市的租车业务，请您耐心等待");
				} else if (!mApp.LocationCity.equals(mApp.PickedCity)) {
					mDBM = new DBM(mContext, "city");
					new AlertDialog.Builder(mContext)
							.setTitle("提示")
							.setMessage(
									"检测到您当前位置为" + mApp.LocationCity
											+ ", 是否切换到当前城市？")
							.setPositiveButton("切换",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Switch: the picked city becomes the located one, and
											// its code is read from column 5 of the matching row.
											// If no row matches, the old code stays while the name
											// changes.
											mApp.PickedCity = mApp.LocationCity;
											Cursor c = mDBM.query(
													new String[] { "city" },
													new String[] { mApp.PickedCity });
											if (c != null && c.moveToFirst()) {
												mApp.PickedCityCode = c
														.getString(5);
											}
											Tv_city.setText(mApp.PickedCity);
											// The pick is saved under "city" and "code" in the
											// "user_info" preferences, the same keys
											// onActivityResult writes.
											SharedPreferences userInfo = getSharedPreferences(
													"user_info", 0);
											SharedPreferences.Editor editor = userInfo
													.edit();
											editor.putString("city",
													mApp.PickedCity);
											editor.putString("code",
													mApp.PickedCityCode);
											editor.commit();
											// Pins and list are reloaded so both match the newly
											// picked city code.
											API_car_iconlist();
											API_car_usablelist();

										}
									})
							.setNegativeButton("不切换",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// Keep: the camera moves to the picked city's stored
											// centre, longitude from column 3 and latitude from
											// column 4, then pins and list are reloaded for that
											// city.
											Cursor c = mDBM.query(
													new String[] { "city" },
													new String[] { mApp.PickedCity });
											if (c != null && c.moveToFirst()) {
												double lon = Double.valueOf(c
														.getString(3));
												double lat = Double.valueOf(c
														.getString(4));

												aMap.animateCamera(CameraUpdateFactory
														.changeLatLng(new LatLng(
																lat, lon)), 500,
																null);
											}
											API_car_iconlist();
											API_car_usablelist();

										}
									}).show();
				}

				break;
			default:
				break;
			}
			// Passes the message on to the base handler after the switch.
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		mContext = this;
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		initActivity();
		initMap();

	}

	/**
	 * Binds every view and click target, sets up the list's refresh callbacks, animations, times
	 * and pickers, then shows the list view and sends the first list request behind the loading
	 * dialog.
	 */
	private void initActivity() {

		mApp = (APP) getApplication();

		mContext = this;

		mQueue = Volley.newRequestQueue(mContext);
		ll_no_response = (LinearLayout) findViewById(R.id.main_broadcast_noresponse);
		ll_response = (LinearLayout) findViewById(R.id.main_broadcast_response);
		mBroadcast_btn = (ImageView) findViewById(R.id.main_broadcast_call);
		min_of_Broadcast = (TextView) findViewById(R.id.main_broadcast_min);
		second_of_Broadcast = (TextView) findViewById(R.id.main_broadcast_second);
		response_num_of_Broadcast = (TextView) findViewById(R.id.main_broadcast_response_num);

		// 下拉列表
		mListView = (PullToRefreshListView) findViewById(R.id.main_list);
		// Both pull directions are on at first; initListView and the refresh handlers turn pull-up
		// off when a page returns fewer than 15 rows.
		mListView.setMode(Mode.BOTH);
		// 自定义下拉刷新加载页面
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down goes back to page 1; the refresh handler clears and refills the same
				// list object.
				mPage = 1;
				API_car_usablelist_refresh();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request; the error handler of
				// API_car_usablelist_more moves it back so a retry asks for the same page.
				mPage++;
				API_car_usablelist_more();
			}
		});
		mListView.setOnItemClickListener(this);
		// No scrolling while a refresh runs, so the rows cannot be touched while the list is being
		// cleared and refilled.
		mListView.setScrollingWhileRefreshingEnabled(false);

		mType = flag_list;
		mOrderby = 2;

		mCenterPosition = new LOCATION();

		// 标题栏
		Tv_dis = (TextView) findViewById(R.id.main_list_dis);
		Tv_price = (TextView) findViewById(R.id.main_list_price);
		Tv_city = (TextView) findViewById(R.id.main_city);
		Tv_price.setOnClickListener(this);
		Tv_dis.setOnClickListener(this);
		Tv_city.setOnClickListener(this);
		Tv_city.setText(mApp.PickedCity);
		findViewById(R.id.main_back).setOnClickListener(this);
		findViewById(R.id.main_drawer).setOnClickListener(this);
		findViewById(R.id.main_search).setOnClickListener(this);
		Tv_start = (TextView) findViewById(R.id.main_start_tv);
		findViewById(R.id.main_start).setOnClickListener(this);
		Tv_end = (TextView) findViewById(R.id.main_end_tv);
		findViewById(R.id.main_end).setOnClickListener(this);

		// 地图按钮
		findViewById(R.id.main_anchor).setOnClickListener(this);
		findViewById(R.id.main_broad).setOnClickListener(this);
		findViewById(R.id.main_switch).setOnClickListener(this);

		// 底部选择
		findViewById(R.id.left_one).setOnClickListener(this);
		findViewById(R.id.left_two).setOnClickListener(this);
		findViewById(R.id.left_three).setOnClickListener(this);
		findViewById(R.id.left_four).setOnClickListener(this);

		// 广播
		findViewById(R.id.main_broadcast_call).setOnClickListener(this);
		findViewById(R.id.main_broadcast_cancle).setOnClickListener(this);

		// 初始图标于阴影
		img_loc = (ImageView) findViewById(R.id.main_loc);
		img_shadow = (ImageView) findViewById(R.id.main_shadow);
		// 中心图标下落动画
		anim_trans_v = new TranslateAnimation(0, 0, -30, 0);
		anim_trans_v.setInterpolator(new BounceInterpolator());
		anim_trans_v.setDuration(500);
		anim_trans_h = new TranslateAnimation(20, 0, -30, 0);
		anim_trans_h.setInterpolator(new BounceInterpolator());
		anim_trans_h.setDuration(500);
		// 基础菜单背景

		((ImageView) findViewById(R.id.left_one))
				.setImageResource(R.drawable.find_o);

		mUseableCarList = new ArrayList<CARINFO>();
		mCarIconList = new ArrayList<CarIconList>();
		// initTime must come first: initTimePicker parses YY, HH and MIN for the year range and
		// the initial hour and minute.
		initTime();
		initTimePicker();

		findViewById(R.id.main_list_view).setVisibility(View.VISIBLE);
		findViewById(R.id.main_map_view).setVisibility(View.INVISIBLE);
		((ImageView) findViewById(R.id.main_switch))
				.setImageResource(R.drawable.map_03);

		// The dialog stays up until myHandler handles the reply or the error handler stops it.
		startProgressDialog();
		API_car_usablelist();

	}

	// 初始化时间
	private void initTime() {
		// Time supplies hour and minute, Calendar the date. The start is today at the next hour
		// and the end is the following day at the same time; Calendar.add rolls the end into the
		// next month or year when today is the last day, and the +1 on MONTH turns its 0-based
		// value into 1 to 12.
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		Calendar cal = Calendar.getInstance();
		YY = cal.get(Calendar.YEAR) + "";
		MM_1 = (cal.get(Calendar.MONTH) + 1) + "";
		DD_1 = cal.get(Calendar.DAY_OF_MONTH) + "";
		cal.add(Calendar.DAY_OF_MONTH, 1);
		YY_2 = cal.get(Calendar.YEAR) + "";
		MM_2 = (cal.get(Calendar.MONTH) + 1) + "";
		DD_2 = cal.get(Calendar.DAY_OF_MONTH) + "";
		// Hour and minute are unpadded here: hour 14 and minute 5 give HH "15" and MIN "5", so the
		// labels read "15:5" until a picker is confirmed.
		HH = (t.hour + 1) + "";
		MIN = t.minute + "";
		Tv_start.setText(YY + "年" + MM_1 + "月" + DD_1 + "日" + HH + ":" + MIN);
		Tv_end.setText(YY_2 + "年" + MM_2 + "月" + DD_2 + "日" + HH + ":" + MIN);
	}

	/**
	 * Builds the picker dialog once, full display width and docked at the bottom, and sets the
	 * five pickers' ranges and listener; showMyTimePicker later fills in values and the OK action.
	 */
	private void initTimePicker() {
		/*
		 * 设置多时间选择组件
		 */
		View mDialogview = LayoutInflater.from(this).inflate(
				R.layout.mdialog_timepicker, null);// 设置多时间选择组件对应的view
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay()
				.getWidth());
		tv_dialog_title = (TextView) mDialogview
				.findViewById(R.id.time_pick_title);
		btn_dialog_ok = (Button) mDialogview.findViewById(R.id.time_pick_ok);
		dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
		np1 = (NumberPicker) mDialogview.findViewById(R.id.np1);
		np2 = (NumberPicker) mDialogview.findViewById(R.id.np2);
		np3 = (NumberPicker) mDialogview.findViewById(R.id.np3);
		np4 = (NumberPicker) mDialogview.findViewById(R.id.np4);
		np5 = (NumberPicker) mDialogview.findViewById(R.id.np5);
		// Blocking descendant focus keeps each picker's text field from getting focus, so values
		// change only by scrolling and every change reaches onValueChange.
		np1.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		np2.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		np3.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		np4.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		np5.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// The year picker holds the current year and the next, so a span can run into January.
		np1.setMaxValue(Integer.valueOf(YY) + 1);
		np1.setMinValue(Integer.valueOf(YY));
		// Months run 1 to 12. Days start at 1 to 31 and are narrowed per month by showMyTimePicker
		// and onValueChange.
		np2.setMaxValue(12);
		np2.setMinValue(1);

		np3.setMaxValue(31);
		np3.setMinValue(1);

		np4.setMaxValue(23);
		np4.setMinValue(0);
		// Hour and minute start from initTime's values; the year, month and day are set each time
		// a picker opens.
		np4.setValue(Integer.valueOf(HH));

		np5.setMaxValue(59);
		np5.setMinValue(0);
		np5.setValue(Integer.valueOf(MIN));

		// All five pickers report to onValueChange, which copies each value into the date and time
		// strings.
		np1.setOnValueChangedListener(this);
		np2.setOnValueChangedListener(this);
		np3.setOnValueChangedListener(this);
		np4.setOnValueChangedListener(this);
		np5.setOnValueChangedListener(this);

	}

	/**
	 * Builds a new adapter over the current list. A first page of fewer than 15 rows turns pull-up
	 * off, since no further page is expected.
	 */
	private void initListView() {
		if (mUseableCarList.size() < 15) {
			mListView.setMode(Mode.PULL_FROM_START);
		} else {
			mListView.setMode(Mode.BOTH);
		}
		mAdapter = new AdapterCarMain(mUseableCarList, mContext);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Reuses the adapter by handing it the current list object, which matters because
	 * API_car_usablelist replaces that object; an adapter is created only if none exists yet.
	 */
	private void updateList() {
		if (mAdapter != null) {
			mAdapter.setDataList(mUseableCarList);
		} else {
			mAdapter = new AdapterCarMain(mUseableCarList, mContext);
			mListView.setAdapter(mAdapter);
		}
	}

	/**
	 * The map and its UI settings are fetched only on the first call; the rest configures
	 * controls, the location style and listeners, and the starting zoom.
	 */
	private void initMap() {
		// 初始化地图
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}
		mUiSettings.setScaleControlsEnabled(false);
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(false);

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.mylocation));
		myLocationStyle.radiusFillColor(getResources().getColor(
				R.color.main_little));
		myLocationStyle.strokeColor(Color.TRANSPARENT);
		aMap.setMyLocationStyle(myLocationStyle);
		// 自定义定位小蓝点

		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setOnCameraChangeListener(this);
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);

		aMap.moveCamera(CameraUpdateFactory.zoomTo(15));

	}

	/**
	 * Adds one pin per entry of mCarIconList, centred on its point. The title is the entry's index
	 * as a string, for example "0" for the first car, which render and onInfoWindowClick parse
	 * back into an index.
	 */
	private void initCarMarker() {
		/**
		 * 初始化车Marker信息
		 */

		if (mCarIconList != null) {
			int count = mCarIconList.size();
			for (int i = 0; i < count; i++) {
				MarkerOptions cMarkerOptions = new MarkerOptions();
				cMarkerOptions.anchor(0.5f, 0.5f);

				cMarkerOptions.position(
						new LatLng(mCarIconList.get(i).getCar_lati(),
								mCarIconList.get(i).getCar_long())).title(i + "");

				cMarkerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.pin));
				aMap.addMarker(cMarkerOptions);
			}

		}
	}

	/**
	 * The location marker is titled "mLocation"; getInfoWindow matches this title to pick the
	 * address layout. It has to be re-added after each aMap.clear, which removes every marker.
	 */
	private void initLocationMarker() {
		MarkerOptions locationMarkerOptions = new MarkerOptions();
		locationMarkerOptions.anchor(0.5f, 0.5f);
		locationMarkerOptions.title("mLocation");

		locationMarkerOptions.position(new LatLng(mApp.mLocation.lat,
				mApp.mLocation.lon));
		locationMarkerOptions.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.mylocation));
		mLocationMarker = aMap.addMarker(locationMarkerOptions);
	}

	/*
	 * 获取用车图标
	 */
	private void API_car_iconlist() {
		// type=1 asks for the pin data near the user's fix, in the current sort and picked city.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/usablelist?type=1" + "&long=" + mApp.mLocation.lon
				+ "&lat=" + mApp.mLocation.lat + "&orderby=" + mOrderby
				+ "&cityid=" + mApp.PickedCityCode,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// The reply replaces every marker: the map is cleared, the location marker
						// re-added, then one pin per car, so the pin titles match the new list's
						// indexes.
						mCarIconList.clear();
						aMap.clear();
						initLocationMarker();
						mCarIconList = APPTools.getCarIconList(response);
						if (mCarIconList.size() > 0) {
							initCarMarker();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failure leaves the existing pins on the map and only shows a notice.
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误,无法获取车辆当前位置");
					}
				});
		mQueue.add(stringRequest);
	}

	/*
	 * 获取用车列表
	 */
	private void API_car_usablelist() {
		// Always page 1. The parsed reply replaces the list object, then code 256 follows for a
		// non-empty page or 257 for an empty one.
		mPage = 1;
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/usablelist?type=2" + "&long=" + mApp.mLocation.lon
				+ "&lat=" + mApp.mLocation.lat + "&orderby=" + mOrderby
				+ "&page=" + mPage + "&cityid=" + mApp.PickedCityCode + "&imgsize=1",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (mUseableCarList != null) {
							mUseableCarList.clear();
						}
						mUseableCarList = APPTools
								.getUsableCarInfoListComplex(response);
						if (mUseableCarList.size() > 0) {
							myHandler.obtainMessage(256).sendToTarget();
						} else {
							// For an empty page the server's errormsg, when the JSON has one, is
							// shown after the list update is posted.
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
						UtilsTools.MsgBox(mContext, "网络错误");
						// No handler message is sent on failure, so the loading dialog is stopped
						// here directly.
						stopProgressDialog();
					}
				});
		mQueue.add(stringRequest);

	}

	/*
	 * 下拉刷新用车列表
	 */
	private void API_car_usablelist_refresh() {

		// Same query as the first page but at the current mPage, which the pull-down sets to 1.
		// The list is cleared and refilled in place, so an adapter over it sees the new rows.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/usablelist?type=2" + "&long=" + mApp.mLocation.lon
				+ "&lat=" + mApp.mLocation.lat + "&orderby=" + mOrderby
				+ "&page=" + mPage + "&cityid=" + mApp.PickedCityCode + "&imgsize=1",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (mUseableCarList != null) {
							mUseableCarList.clear();
						}

						ArrayList<CARINFO> list = APPTools
								.getUsableCarInfoListComplex(response);

						// The refresh indicator is ended before the rows change. An empty reply
						// leaves the list empty and the pull mode unchanged.
						mListView.onRefreshComplete();
						if (list.size() > 0) {
							mUseableCarList.addAll(list);
							// Fewer than 15 rows means there is no next page, so pull-up is turned
							// off; a full page turns it back on.
							if (mUseableCarList.size() < 15) {
								mListView.setMode(Mode.PULL_FROM_START);
							} else {
								mListView.setMode(Mode.BOTH);
							}
						}

						updateList();

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
						mListView.onRefreshComplete();
					}
				});
		mQueue.add(stringRequest);

	}

	/*
	 * 加载更多用车列表
	 */
	private void API_car_usablelist_more() {

		// Asks for the already advanced mPage and appends the parsed rows to the current list.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/usablelist?type=2" + "&long=" + mApp.mLocation.lon
				+ "&lat=" + mApp.mLocation.lat + "&orderby=" + mOrderby
				+ "&page=" + mPage + "&cityid=" + mApp.PickedCityCode  + "&imgsize=1",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);

						ArrayList<CARINFO> list = APPTools
								.getUsableCarInfoListComplex(response);
						mListView.onRefreshComplete();
						if (list.size() > 0) {
							// A short page, for example 7 rows, is the last one, so pull-up is
							// turned off after adding it.
							if (list.size() < 15) {
								mListView.setMode(Mode.PULL_FROM_START);
							}
							mUseableCarList.addAll(list);
						} else {
							// An empty "more" page turns off pull-up; the rows already loaded stay.
							mListView.setMode(Mode.PULL_FROM_START);
						}

						updateList();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
						mListView.onRefreshComplete();
						mPage--;
					}
				});
		mQueue.add(stringRequest);

	}

	private void API_order_getresponsenum() {

		// Asks how many owners answered the request whose id API_order_initiate stored in
		// mApp.mRequestid.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/order/getresponsenum?uid=" + mApp.mUser.uid
				+ "&request_id=" + mApp.mRequestid,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, "API_order_getresponsenum+ " + response
								+ " " + UtilsTools.GetCurrentFormatTime());
						Message message = new Message();
						// Replies without "result" are ignored. Otherwise the count is stored
						// before code 5 is sent, so the handler shows this reply's count.
						if (response.contains("result")) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								mResponseNum = jsonObject.getInt("result");
								message.what = 5;
								myHandler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						// Runs once per failed poll, so a broken connection shows the notice every
						// three seconds until polling stops.
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		mQueue.add(stringRequest);

	}

	/**
	 * 发起约车请求
	 */
	private void API_order_initiate(final String start, final String end) {

		// POSTs the request as form fields from getParams: user id, map centre, start and end
		// timestamps from String_to_Timestamp2 and the picked city code.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/initiate",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i("TAG", "API_order_initiate" + response);
						// A reply containing "succ" starts the broadcast before request_id is
						// read. The first poll is posted 3 s later on the same thread, so the id
						// is stored before any poll runs.
						if (response.contains("succ")) {
							startBroadcastWindow();

							try {
								JSONObject jsonObject = new JSONObject(response);

								mApp.mRequestid = jsonObject
										.getString("request_id");

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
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
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				}) {
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("long", mCenterPosition.lon + "");
				map.put("lat", mCenterPosition.lat + "");
				map.put("stime", start);
				map.put("etime", end);
				map.put("cityid", mApp.PickedCityCode);
				return map;
			};
		};
		mQueue.add(stringRequest);

	}

	/**
	 * 取消约车请求
	 */
	private void API_order_requestcancel() {
		Log.d(TAG, "API_order_requestcancel");
		// POSTs the stored request id; a reply containing "success" is confirmed to the user, and
		// any other reply shows the server's errormsg when present.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/requestcancel",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i("TAG", response);
						if (response.contains("success")) {
							UtilsTools.MsgBox(mContext, "约车已取消");
						} else {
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
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				}) {
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();

				map.put("requestid", mApp.mRequestid + "");

				return map;
			};
		};
		mQueue.add(stringRequest);

	}

	/*
	 * 广播请求
	 */
	private void startBroadcastWindow() {
		// Resets the counters, starts a one-hour timer that ticks each second as a count-up clock,
		// swaps the bottom bar for the broadcast panel and starts polling for replies.
		Log.d(TAG, "startBroadcastWindow");
		mApp.isBroadcasting = true;
		mResponseNum = 0;
		waitSecond = 0;
		waitMin = 0;
		min_of_Broadcast.setText("0");
		second_of_Broadcast.setText("0");
		waitTimer = new CountDownTimer(3600000, 1000) {
			public void onTick(long millisUntilFinished) {
				// Seconds roll into minutes at 60: after 125 ticks waitMin is 2 and waitSecond is
				// 5. The minute label is redrawn only on a rollover.
				waitSecond++;
				if (waitSecond == 60) {
					waitSecond = 0;
					waitMin++;
					min_of_Broadcast.setText(waitMin + "");
				}
				second_of_Broadcast.setText(waitSecond + "");
			}

			public void onFinish() {
				// stopBroadcasting sends the cancel request and zeroes mResponseNum, so the count
				// is kept first for the dialog text and its button.
				final int responseNum = mResponseNum;
				stopBroadcasting();
				stopBroadcastWindow();
				String msg = "", confirm = "";
				if (responseNum > 0) {
					msg = "已有车主回复，是否去付款？";
					confirm = "去付款";
				} else {
					msg = "暂时没有车主回复您，是否重新约车？";
					confirm = "重新约车";
				}
				new AlertDialog.Builder(mContext)
						.setTitle("提示")
						.setMessage(msg)
						.setPositiveButton(confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// With replies the user goes to order management; without,
										// clicking main_broad sends a new request through the same
										// cooldown, login and time checks as a tap.
										if (responseNum > 0) {
											startActivity(new Intent(mContext,
													OrderManageNewActivity.class));
										} else {
											// the old ask is cancelled: a new one, as the button sends it
											findViewById(R.id.main_broad).performClick();
										}

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// The cancel request already went out in stopBroadcasting
										// above, so this only clears the flag and removes the
										// poll.
										stopBroadcastingwhithoutCancle();

									}
								}).setCancelable(false).show();

			}
		};
		waitTimer.start();

		findViewById(R.id.main_bottom).setVisibility(View.GONE);
		findViewById(R.id.main_broadcast_dialog).setVisibility(View.VISIBLE);
		startBroadcasting();

	}

	private void startBroadcasting() {
		// Creates a fresh handler and a runnable that polls and reposts itself every 3000 ms; the
		// first poll comes 3 s after the start. onResume calls this again after pauseBroadcasting
		// removed the old runnable.
		Log.d(TAG, "startBroadcasting");
		mBroadcastHandler = new Handler();

		mBroadcastRunnable = new Runnable() {

			@Override
			public void run() {
				// 每3秒查询一次车主回复数
				API_order_getresponsenum();
				mBroadcastHandler.postDelayed(this, 3000);
			}
		};
		mBroadcastHandler.postDelayed(mBroadcastRunnable, 3000);
	}

	private void stopBroadcastWindow() {
		// Hides the broadcast panel and cancels the count-up timer, but leaves polling and
		// isBroadcasting alone; callers pair it with one of the stop methods.
		Log.d(TAG, "stopBroadcastWindow");
		if (waitTimer != null) {
			waitTimer.cancel();
		}
		findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.main_broadcast_dialog).setVisibility(View.GONE);
	}

	private void pauseBroadcasting() {
		// Removes only the pending poll. isBroadcasting stays true, so onResume restarts polling,
		// and the count-up timer is not touched.
		Log.d(TAG, "pauseBroadcasting");
		if (mBroadcastHandler != null && mBroadcastRunnable != null) {
			mBroadcastHandler.removeCallbacks(mBroadcastRunnable);
		}
	}

	private void stopBroadcasting() {
		// Ends the broadcast on both sides: clears the flag and counters, sends the cancel request
		// for the stored id and removes the pending poll.
		Log.d(TAG, "stopBroadcasting");
		mApp.isBroadcasting = false;
		mResponseNum = 0;
		waitSecond = 0;
		waitMin = 0;
		API_order_requestcancel();

		if (mBroadcastHandler != null && mBroadcastRunnable != null) {
			mBroadcastHandler.removeCallbacks(mBroadcastRunnable);
		}
	}

	private void stopBroadcastingwhithoutCancle() {
		// Same as stopBroadcasting but sends no cancel request and leaves the counters as they
		// are.
		Log.d(TAG, "stopBroadcastingwhithoutCancle");
		mApp.isBroadcasting = false;

		if (mBroadcastHandler != null && mBroadcastRunnable != null) {
			mBroadcastHandler.removeCallbacks(mBroadcastRunnable);
		}
	}

	/**
	 * 地图定位
	 */
	private void ShowMyLocationMarker() {
		// Closes the selected car's window and opens the window of the user's marker, if those
		// markers exist.
		if (mCarMarker != null) {
			mCarMarker.hideInfoWindow();
		}
		if (mLocationMarker != null) {
			mLocationMarker.showInfoWindow();
		}
	}

	private void showMyTimePicker(final int i) {

		// Opens the picker on the stored start or end date. cal is set to that date only to find
		// the days in its month: month 2 in a non-leap year gives 28, month 4 gives 30.
		whichDialog = i;

		Calendar cal = Calendar.getInstance();

		if (i == 0) {
			tv_dialog_title.setText("选择开始时间");
			// 初始化系统当前时间

			np1.setValue(Integer.valueOf(YY));
			np2.setValue(Integer.valueOf(MM_1));
			np3.setValue(Integer.valueOf(DD_1));
			cal.set(Integer.valueOf(YY), Integer.valueOf(MM_1) - 1,
					Integer.valueOf(DD_1));

		} else {
			tv_dialog_title.setText("选择结束时间");
			np1.setValue(Integer.valueOf(YY_2));
			np2.setValue(Integer.valueOf(MM_2));
			np3.setValue(Integer.valueOf(DD_2));
			cal.set(Integer.valueOf(YY_2), Integer.valueOf(MM_2) - 1,
					Integer.valueOf(DD_2));
		}

		np3.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		dialog.show();

		// The OK listener is set again on every open so it captures this call's i, which decides
		// whether the start or the end date is confirmed.
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// the day as the picker shows it: a shorter month clamps it without a change event
				if (i == 0) {
					DD_1 = np3.getValue() + "";
				} else {
					DD_2 = np3.getValue() + "";
				}
				// Single digits get a leading zero, for example month "3" becomes "03" and minute
				// "5" becomes "05", so both labels always carry two-digit fields.
				if (MM_1.length() == 1) {
					MM_1 = "0" + MM_1;
				}
				if (MM_2.length() == 1) {
					MM_2 = "0" + MM_2;
				}
				if (DD_1.length() == 1) {
					DD_1 = "0" + DD_1;
				}
				if (DD_2.length() == 1) {
					DD_2 = "0" + DD_2;
				}
				if (HH.length() == 1) {
					HH = "0" + HH;
				}
				if (MIN.length() == 1) {
					MIN = "0" + MIN;
				}

				// Confirming the end only writes its label; the pair is validated once the start
				// has been confirmed too.
				if (i != 0) {
					flag_end = true;
					Tv_end.setText(YY_2 + "年" + MM_2 + "月" + DD_2 + "日" + HH
							+ ":" + MIN);
					if (flag_start && flag_end) {
						checkTime();
					}

				} else {
					// Confirming the start moves the stored end date to the day after it, but the
					// end label keeps its old text until the end picker is confirmed again.
					flag_start = true;
					Tv_start.setText(YY + "年" + MM_1 + "月" + DD_1 + "日" + HH
							+ ":" + MIN);
					Calendar cal = Calendar.getInstance();
					cal.set(Integer.valueOf(YY), Integer.valueOf(MM_1) - 1,
							Integer.valueOf(DD_1));
					cal.add(Calendar.DAY_OF_MONTH, 1);
					YY_2 = cal.get(Calendar.YEAR) + "";
					MM_2 = (cal.get(Calendar.MONTH) + 1) + "";
					DD_2 = cal.get(Calendar.DAY_OF_MONTH) + "";
					if (flag_start && flag_end) {
						checkTime();
					}
				}

				dialog.dismiss();
			}
		});
	}

	private boolean checkTime() {

		boolean brt = false;
		String start = UtilsTools.String_to_Timestamp2(Tv_start.getText()
				.toString());
		String end = UtilsTools.String_to_Timestamp2(Tv_end.getText()
				.toString());

		int state = APPTools.checkTime(start, end);

		switch (state) {
		case 0:
			brt = true;
			break;
		case 1:
			Tv_start.setText("设定取车时间");
			flag_start = false;
			UtilsTools.MsgBox(mContext, "租车时间不可早于当前时间，请重新选择。");
			break;
		case 2:
			Tv_end.setText("设定还车时间");
			flag_end = false;
			UtilsTools.MsgBox(mContext, "还车时间不可早于租车时间，请重新选择");
			break;
		case 3:
			Tv_end.setText("设定还车时间");
			flag_end = false;
			UtilsTools.MsgBox(mContext, "租车时间不可短于4小时，请重新选择。");
			break;
		case 4:
			brt = true;
			break;
		case 5:
			Tv_start.setText("设定取车时间");
			flag_start = false;
			UtilsTools.MsgBox(mContext, "取车时间需限定在即日起30天以内，请重新选择。");
			break;
		}

		return brt;
	}

	public void render(final Marker marker, final View view, boolean isLocationWindow) {

		if (isLocationWindow) {
			if (addressStreet != null && addressStreet.length() > 1) {

				((TextView) view.findViewById(R.id.marker_location_city))
						.setText(addressProvince + addressCity);
				((TextView) view.findViewById(R.id.marker_location_street))
						.setText(addressDistrict + addressStreet);

			}
		} else {

			// The title must parse as an index into mCarIconList, so this depends on the pins
			// having been built from the current list.
			final String cId = mCarIconList.get(
					Integer.valueOf(marker.getTitle())).getCid();
			final long distance = mCarIconList.get(
					Integer.valueOf(marker.getTitle())).getDistance();

			StringRequest request = new StringRequest(SysConfig.APIhost
					+ "/car/info?cid=" + cId, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.i(TAG, response);
					CARINFO carinfo = APPTools.getCarInfo(response);
					if (carinfo != null) {
						String brand_category = carinfo.brand
								+ carinfo.category;
						String gearbox = APPTools.getGearboxByIndex(carinfo.gearbox);

						((TextView) view.findViewById(R.id.marker_brand))
								.setText(brand_category);
						((TextView) view.findViewById(R.id.marker_type))
								.setText(gearbox);
						((TextView) view.findViewById(R.id.marker_how))
								.setText("自助取车");
						// 保留一位小数
						String dis = "";

						String strDistance = String.valueOf(distance);
						// distance is in metres. Up to two digits (0 to 99) show "100米内".
						// Otherwise whole kilometres plus the hundreds digit: 2345 gives 2 and 3,
						// "2.3 km"; 350 gives "0.3 km". The value is truncated, not rounded.
						if (strDistance.length() <= 2) {
							((TextView) view.findViewById(R.id.marker_dis))
									.setText("100米内");
						} else {
							dis = (distance / 1000) + "." + (distance % 1000) / 100;
							((TextView) view.findViewById(R.id.marker_dis))
									.setText(dis
											+ " km");
						}

						((TextView) view.findViewById(R.id.marker_price))
								.setText(carinfo.price + "");

						ImageView markerImg = (ImageView) view
								.findViewById(R.id.marker_img);
						ImageView markerTag = (ImageView) view
								.findViewById(R.id.marker_tag);
						
						ImageLoaderUtil.loadImage(carinfo.img_cover, markerImg);
						// The tag image is shown only when the tags value is longer than one
						// character; otherwise the layout's own visibility stays.
						if (carinfo.tags != null && carinfo.tags.length() > 1) {
							markerTag.setVisibility(View.VISIBLE);
							ImageLoaderUtil.loadImage(carinfo.tags, markerTag);
						}
						// the map drew the window when it was shown, still empty: show it again
						view.setTag(marker);
						mInfoWindow = view;
						// Re-shown only if this marker is still selected, so a late reply does not
						// reopen a window the user has moved away from.
						if (marker == mCarMarker) {
							marker.showInfoWindow();
						}

					}
				}

			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
			mQueue.add(request);

		}

	}

	/**
	 * 定位
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes are ignored while the map has the location layer deactivated, because deactivate
		// clears mListener.
		if (mListener != null) {
			if (Math.abs(aLocation.getLatitude() - 0.01) > 0) {
				mApp.mLocation.lon = aLocation.getLongitude();// 获取经度
				mApp.mLocation.lat = aLocation.getLatitude();// 获取纬度

				// Province keeps its last value when a fix has none; city, district and street are
				// overwritten even with null, which render's street check allows for.
				if (aLocation.getProvince() != null) {
					addressProvince = aLocation.getProvince();
				}
				addressCity = aLocation.getCity();
				addressDistrict = aLocation.getDistrict();
				addressStreet = aLocation.getStreet();
				
				if (!isLocated) {
					Message msg = new Message();
					msg.what = 768;
					myHandler.handleMessage(msg);
				} else {

					// Later fixes only move the user's marker; the camera and the lists stay where
					// they are.
					mLocationMarker.setPosition(new LatLng(aLocation
							.getLatitude(), aLocation.getLongitude()));
				}
			}
			// The fix is always handed on to the map so it can draw its own location dot.
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// Starts network location updates every 3000 ms or 10 m, only when no manager exists yet,
		// so repeated activation does not register twice.
		mListener = listener;
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			/*
			 * 第一个参数是定位provider，第二个参数是时间间隔（毫秒），第三个参数是距离间隔（米），第四个参数是定位监听者
			 */
			aMapManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork,
					3000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		// Clears the listener, stops and destroys the manager, and nulls it so the next activate
		// builds a new one.
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destory();
		}
		aMapManager = null;
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// A tap on empty map closes both windows and gives the selected car its plain pin icon
		// back.
		if (mLocationMarker != null) {
			mLocationMarker.hideInfoWindow();
		}
		if (mCarMarker != null) {
			mCarMarker.hideInfoWindow();
			mCarMarker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.pin));
		}

	}

	/**
	 * The plain Location overload and the provider callbacks do nothing; fixes are handled in the
	 * AMapLocation overload above.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	}

	@Override
	public View getInfoContents(Marker marker) {

		boolean isLocationWindow = false;

		View infoWindow = getLayoutInflater().inflate(R.layout.marker, null);

		render(marker, infoWindow, isLocationWindow);

		return infoWindow;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow;
		boolean isLocationWindow = false;
		if (mInfoWindow != null && mInfoWindow.getTag() == marker) {
			return mInfoWindow;
		}
		// Picks the layout by title: a marker titled like the location marker gets the address
		// layout, any other marker the car layout.
		if (marker.getTitle().equals(mLocationMarker.getTitle())) {
			infoWindow = getLayoutInflater().inflate(R.layout.marker_location,
					null);
			isLocationWindow = true;
		} else {
			infoWindow = getLayoutInflater().inflate(R.layout.marker, null);
		}
		infoWindow.setBackgroundColor(Color.TRANSPARENT);
		render(marker, infoWindow, isLocationWindow);
		return infoWindow;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Logged-out users are sent to login. Logged-in users tapping a car window open its detail
		// with the cid taken from the marker's title index.
		if (mApp.isLogin) {
			if (marker.getTitle() != mLocationMarker.getTitle()) {
				Intent mIntent = new Intent(mContext,
						CarDetailNewActivity.class);
				mIntent.putExtra("type", 0);
				mIntent.putExtra("cid",
						mCarIconList.get(Integer.valueOf(marker.getTitle()))
								.getCid());
				startActivity(mIntent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		} else {
			startActivity(new Intent(mContext, LoginActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}

	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		if (mCarMarker != null) {
			mCarMarker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.pin));
			mCarMarker.hideInfoWindow();
		}

		if (marker.getId().equals("Marker2")) {
			ShowMyLocationMarker();
		} else {
			marker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.pin_act));

			marker.showInfoWindow();

			mCarMarker = marker;
		}

		// Returning true consumes the click, so the map does not run its own marker-click handling
		// on top of this.
		return true;
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		// Both bounces replay on every camera change, giving the centre pin a drop while the map
		// moves.
		img_loc.startAnimation(anim_trans_v);
		img_shadow.startAnimation(anim_trans_h);
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Only the end of a move updates the centre used by API_order_initiate.
		mCenterPosition.setLat(cameraPosition.target.latitude);
		mCenterPosition.setLon(cameraPosition.target.longitude);

	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A result code of 0 with an address is the only case that reads the formatted address.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null) {
				result.getRegeocodeAddress().getFormatAddress();// 完整的地址
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4161 && resultCode == 8192) {
			mApp.PickedCity = data.getStringExtra("city");
			mApp.PickedCityCode = data.getStringExtra("code");

			SharedPreferences userInfo = getSharedPreferences("user_info", 0);
			SharedPreferences.Editor editor = userInfo.edit();
			editor.putString("city", mApp.PickedCity);
			editor.putString("code", mApp.PickedCityCode);
			editor.commit();

			Tv_city.setText(mApp.PickedCity);
			API_car_iconlist();
			API_car_usablelist();
			if (mApp.PickedCity.equals(mApp.LocationCity)) {
				aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
				aMap.animateCamera(CameraUpdateFactory
						.changeLatLng(new LatLng(mApp.mLocation.lat,
								mApp.mLocation.lon)), 500, null);

			} else {
				aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
				aMap.animateCamera(CameraUpdateFactory
						.changeLatLng(new LatLng(Double.valueOf(data
								.getStringExtra("lat")), Double.valueOf(data
								.getStringExtra("lon")))), 500, null);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		Intent i;
		switch (arg0.getId()) {
		case R.id.main_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.main_city:
			i = new Intent(this, SelectCityActivity.class);
			startActivityForResult(i, 4161);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;

		case R.id.main_switch:

			// Toggles which view is visible; the hidden one is INVISIBLE, not GONE, so it keeps
			// its layout. Pins and list reload on every toggle.
			if (mType == flag_map) {
				findViewById(R.id.main_list_view).setVisibility(View.VISIBLE);
				findViewById(R.id.main_map_view).setVisibility(View.INVISIBLE);
				((ImageView) findViewById(R.id.main_switch))
						.setImageResource(R.drawable.map_03);
				mType = flag_list;
			} else {
				findViewById(R.id.main_list_view).setVisibility(View.INVISIBLE);
				findViewById(R.id.main_map_view).setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.main_switch))
						.setImageResource(R.drawable.list);
				mType = flag_map;

			}

			API_car_iconlist();
			API_car_usablelist();
			break;

		case R.id.main_search:
			startActivity(new Intent(mContext, SearchActivity.class));

			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;

		case R.id.main_anchor:

			// Glides to the user's fix, then zooms in to 16 if the camera is further out. A
			// reverse-geocode of that point within 50 m is sent and the user's info window is
			// opened.
			aMap.animateCamera(CameraUpdateFactory
					.changeLatLng(new LatLng(mApp.mLocation.lat,mApp.mLocation.lon)), 500,
							new AMap.CancelableCallback() {
						
						@Override
						public void onFinish() {
							if(aMap.getCameraPosition().zoom<16){
								aMap.animateCamera(CameraUpdateFactory
										.zoomTo(16));
							}
						
						}
						
						@Override
						public void onCancel() {
							
						}
					});
			LatLonPoint latLonPoint = new LatLonPoint(mApp.mLocation.lat,
					mApp.mLocation.lon);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 50,
					GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
			geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
			ShowMyLocationMarker();
			break;

		case R.id.main_start:
			showMyTimePicker(0);
			break;
		case R.id.main_end:
			showMyTimePicker(1);
			break;
		case R.id.main_broad:
			// Checks run in order: cooldown, then login, then the time pair from the labels;
			// states 0 and 4 both send the request, the other states only show why not.
			if (!isColdDown) {
				UtilsTools.MsgBox(mContext, "您的租车信息发送太频繁，请稍后");
			} else {
				if (mApp.isLogin) {
					String start = UtilsTools
							.String_to_Timestamp2(Tv_start.getText().toString());
					String end = UtilsTools.String_to_Timestamp2(Tv_end
							.getText().toString());

					int state = APPTools.checkTime(start, end);

					switch (state) {
					case 0:
						API_order_initiate(start, end);
						break;
					case 1:
						UtilsTools.MsgBox(mContext, "租车时间不可早于当前时间，请重新选择。");
						break;
					case 2:
						UtilsTools.MsgBox(mContext, "还车时间不可早于租车时间，请重新选择");
						break;
					case 3:
						UtilsTools.MsgBox(mContext, "租车时间不可短于4小时，请重新选择。");
						break;
					case 4:
						API_order_initiate(start, end);
						break;
					case 5:
						UtilsTools.MsgBox(mContext, "取车时间需限定在即日起30天以内，请重新选择。");
						break;
					}
				} else {
					startActivity(new Intent(mContext, LoginActivity.class));
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}

			}

			break;

		case R.id.main_broadcast_call:
			startActivity(new Intent(mContext, OrderManageNewActivity.class));
			break;
		// After the user confirms, the 5-minute cooldown starts, the panel closes and
		// stopBroadcasting sends the cancel request and stops polling.
		case R.id.main_broadcast_cancle:
			new AlertDialog.Builder(mContext)
					.setTitle("提示")
					.setMessage("若取消用车，您需要等待5分钟后，才可再次约车，是否取消用车")
					.setPositiveButton("取消约车",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									isColdDown = false;
									coldDownTimer = new CountDownTimer(300000,
											1000) {
										public void onTick(
												long millisUntilFinished) {

										}

										public void onFinish() {
											isColdDown = true;
										}
									};
									coldDownTimer.start();
									stopBroadcastWindow();
									stopBroadcasting();

								}
							}).setNegativeButton("继续等待", null).show();
			break;

		case R.id.main_list_dis:
			// Distance sort (orderby 2): tab colours swap and page 1 reloads behind the loading
			// dialog.
			Tv_dis.setTextColor(mContext.getResources().getColor(R.color.main));
			Tv_price.setTextColor(mContext.getResources().getColor(
					R.color.text1));
			Tv_dis.setBackgroundColor(mContext.getResources().getColor(
					R.color.white));
			Tv_price.setBackgroundColor(mContext.getResources().getColor(
					R.color.back));
			mOrderby = 2;
			mPage = 1;
			startProgressDialog();
			API_car_usablelist();
			break;

		case R.id.main_list_price:
			// Price sort (orderby 1): same as the distance tab with the colours reversed.
			Tv_dis.setTextColor(mContext.getResources().getColor(R.color.text1));
			Tv_price.setTextColor(mContext.getResources().getColor(R.color.main));
			Tv_dis.setBackgroundColor(mContext.getResources().getColor(
					R.color.back));
			Tv_price.setBackgroundColor(mContext.getResources().getColor(
					R.color.white));
			mOrderby = 1;
			mPage = 1;
			startProgressDialog();
			API_car_usablelist();
			break;

		default:
			break;
		}
	}

	protected boolean checkIsOpen(String locationCity) {
		// Scans every row of the city table and compares its column 1 exactly with the given name;
		// the first match returns true, and an empty table or no match gives false.
		boolean brt = false;

		mDBM = new DBM(mContext, "city");
		Cursor c = mDBM.queryAll();
		if (c != null && c.moveToFirst()) {
			do {
				if (locationCity.equals(c.getString(1))) {
					return true;
				}
			} while (c.moveToNext());

		}
		return brt;

	}

	/**
	 * Source of the apk download; the thread parses it with URL, so an empty value ends in
	 * MalformedURLException, which is caught.
	 */
	private String downloadUrl = "";

	/**
	 * Checked after each chunk; setting it true stops the download loop.
	 */
	private boolean cancelUpdate = false;
	private String mSavePath;

	private static final String APK_NAME = "dalrinex.apk";

	private static final int DOWNLOADING = 1;
	private static final int DOWNLOAD_FINISH = 2;

	/**
	 * Downloads the apk in 1 KB chunks into the download folder under SysConfig.SDCardPath, and
	 * only when external storage is mounted. Each chunk posts DOWNLOADING; a read of zero or less
	 * posts DOWNLOAD_FINISH, which runs installApk.
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					mSavePath = SysConfig.SDCardPath + "download";
					File dir = new File(mSavePath);
					if (!dir.exists()) {
						dir.mkdir();
					}

					URL url = new URL(downloadUrl);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();

					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File apkFile = new File(mSavePath, APK_NAME);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];

					do {
						int numread = is.read(buf);
						count += numread;
						// Percentage of the reported content length: 512000 of 1024000 bytes gives
						// 50.
						progress = (int) (((float) count / length) * 100);
						myHandler.sendEmptyMessage(DOWNLOADING);
						if (numread <= 0) {
							myHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);

					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mProgress.dismiss();
		}
	};

	private void downloadApk() {
		new downloadApkThread().start();
	}

	private void installApk() {
		// Opens the package installer on the saved file through a file URI, then kills this app's
		// process. A missing file returns without doing anything.
		File apkfile = new File(mSavePath, APK_NAME);
		if (!apkfile.exists()) {
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// Opens the car's detail page; the id argument, not the position, is used as the index
		// into mUseableCarList.
		Intent mIntent = new Intent(mContext, CarDetailNewActivity.class);
		mIntent.putExtra("type", 0);
		mIntent.putExtra("cid", mUseableCarList.get((int) arg3).cid);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	@Override
	public void onBackPressed() {
		// Finishes with the reverse slide used when this screen was entered.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
		// Copies each scroll into the date fields of the open picker and narrows the day range.
		// Leap years are those divisible by 4 but not by 100, or by 400; the year picker changes
		// the day range only while the month is February.
		switch (arg0.getId()) {
		case R.id.np1:
			if (whichDialog == 0) {
				YY = arg2 + "";
			} else {
				YY_2 = arg2 + "";
			}
			// 判断闰年
			int year1 = arg2;
			if ((year1 % 4 == 0 && year1 % 100 != 0) || (year1 % 400 == 0)) {
				// 当应月为二月的时候
				if (np2.getValue() == 2) {
					np3.setMaxValue(29);
				}
			} else {
				if (np2.getValue() == 2) {
					np3.setMaxValue(28);
				}
			}
			break;
		case R.id.np2:
			// February gets 28 or 29 days by the year picker's value, months 4, 6, 9 and 11 get
			// 30, and all others 31.
			if (arg2 == 2) {
				int year = np1.getValue();
				if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
					np3.setMaxValue(29);
				} else {
					np3.setMaxValue(28);
				}
			} else if (arg2 == 4 || arg2 == 6 || arg2 == 9 || arg2 == 11) {
				np3.setMaxValue(30);
			} else {
				np3.setMaxValue(31);
			}

			if (whichDialog == 0) {
				MM_1 = arg2 + "";
			} else {
				MM_2 = arg2 + "";
			}

			break;
		case R.id.np3:
			if (whichDialog == 0) {
				DD_1 = arg2 + "";
			} else {
				DD_2 = arg2 + "";
			}
			break;
		case R.id.np4:
			// Hour and minute are shared, so changing them in either picker changes both dates'
			// times.
			HH = arg2 + "";
			break;
		case R.id.np5:
			MIN = arg2 + "";
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}

	protected void onResume() {
		// A broadcast still running restarts polling; otherwise the panel is hidden in case it was
		// left visible. The page name and resume are reported to the analytics agent.
		super.onResume();
		mapView.onResume();
		if (mApp.isBroadcasting) {
			startBroadcasting();
		} else {
			stopBroadcastWindow();
		}

		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(mContext); // 统计时长
	}

	protected void onPause() {
		// Polling stops while the screen is hidden; isBroadcasting stays set so onResume restarts
		// it.
		super.onPause();
		mapView.onPause();
		if (mApp.isBroadcasting) {
			pauseBroadcasting();
		}
		MobclickAgent.onPageEnd(mPageName); // 统计页面
		MobclickAgent.onPause(mContext);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Destroying the activity mid-broadcast also sends the cancel request; the polling
		// runnable is removed as part of stopBroadcasting, and the timers are cancelled.
		if (mApp.isBroadcasting) {
			stopBroadcasting();
		}
		if (waitTimer != null) {
			waitTimer.cancel();
		}
		if (coldDownTimer != null) {
			coldDownTimer.cancel();
		}
	}

	private void startProgressDialog() {
		// The dialog is built only when none exists, with its loading message, then shown.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();

	}

	private void stopProgressDialog() {
		// Dismisses and forgets the dialog, so calling this twice is harmless.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Page name reported to the analytics agent in onResume and onPause.
	 */
	private String mPageName = "MainActivity";

}
