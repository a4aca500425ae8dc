/*
 * Shows one car's details and lets the user favorite it, request a rental, or pay for one.
 * onCreate reads the car id and a mode from the intent, opens a loading dialog and sends a
 * car-info request. When that reply parses, handler message 5 runs initView, which fills the image
 * pager, the text widgets and a fixed map. The rent button then takes one of two paths: in pay
 * mode it posts to /order/add and opens the payment screen for a result; otherwise a first click
 * reveals the time row, and a later click checks the chosen span and posts /order/initiate. The
 * picker fields yearText, monthText, dayText, hourText and MIN are shared by initTime,
 * onValueChange and the picker's OK button.
 */
package cn.dalrinex;

import adapter.AdapterViewPager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;
import entity.ORDER;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class CarDetailActivity extends Activity implements OnClickListener, NumberPicker.OnValueChangeListener, OnMapClickListener, InfoWindowAdapter, OnPageChangeListener {
	
	private String TAG = "dalrinex";
	private Context mContext;
	private ORDER mOrder;
	private APP mApp;
	private RequestQueue mQueue;
	private LinearLayout ll_rent_time, carDeatilDotLayout, carDetailMeiTuanLayout;
	private ImageView carDetailActIcon;
	private TextView carDetailActText;

	private AMap aMap;
	/**
	 * Minute of the current picker selection as text, padded to two digits by initTime and the OK
	 * button but stored unpadded by onValueChange.
	 */
	private String MIN;
	private Dialog dialog;
	/**
	 * Stays false until the first rent click in rental mode shows the time row; after that, each
	 * rent click validates the times and submits.
	 */
	private boolean is_commit = false;
	private NumberPicker np1,np2,np3,np4,np5;
	/**
	 * The current selection as text. These values outlive each dialog, so the start and end
	 * pickers both open on whatever was last chosen, not on the label being edited.
	 */
	private String yearText, monthText, dayText, hourText, minText;
	/**
	 * Read from the intent only in pay mode, inside initWidget, and sent as the single parameter
	 * of /order/add.
	 */
	private String broadcast_id;
	
	/**
	 * Mode from the intent extra "type", which defaults to 0; only a value equal to TYPE_PAY (1)
	 * switches the screen to the pay flow.
	 */
	private int mType;
	private static int TYPE_PAY = 1;
	
	private MapView mapView;
	private TextView mBtn_rent, car_de_fav, Tv_start, Tv_end;
	private ViewPager mViewPager;
	
	private String mCid;
	/**
	 * Null until the car-info reply parses; initView, the marker renderer, the favorite and order
	 * requests, and the click handlers all read it.
	 */
	private CARINFO mCarDetail;
	private CustomProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		setContentView(R.layout.activity_car_detail);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);

		// Car id sent in the car-info query string; the mode read on the next line decides the
		// rent button's behaviour.
		mCid = getIntent().getStringExtra("cid");
		mType = getIntent().getIntExtra("type", 0);
		mViewPager = (ViewPager) findViewById(R.id.carDetailViewPager);
		carDeatilDotLayout = (LinearLayout) findViewById(R.id.carDeatilDotLayout);
		mBtn_rent = (TextView) findViewById(R.id.car_de_rent);
		ll_rent_time = (LinearLayout) findViewById(R.id.car_de_time_ll);
		mapView = (MapView) findViewById(R.id.car_map);
		Tv_start = (TextView) findViewById(R.id.car_de_start);
		Tv_end = (TextView) findViewById(R.id.car_de_end);
		carDetailMeiTuanLayout = (LinearLayout) findViewById(R.id.car_de_promotion_layout);
		carDetailActIcon = (ImageView) findViewById(R.id.car_de_promotion_icon);
		carDetailActText = (TextView) findViewById(R.id.car_de_promotion_text);
		car_de_fav = (TextView) findViewById(R.id.car_de_fav);
		
		// MapView needs the activity lifecycle forwarded to it; the matching onResume, onPause,
		// onSaveInstanceState and onDestroy calls are further down.
		mapView.onCreate(savedInstanceState);
		findViewById(R.id.car_de_back).setOnClickListener(this);
		findViewById(R.id.car_de_rent).setOnClickListener(this);
		Tv_start.setOnClickListener(this);
		Tv_end.setOnClickListener(this);
		car_de_fav.setOnClickListener(this);
		findViewById(R.id.car_de_owner_img).setOnClickListener(this);
		mViewPager.setOnPageChangeListener(this);
		
		mOrder = new ORDER();
		// initData only queues the request, so initTime fills the date labels right away, well
		// before car data arrives.
		initData();
		initTime();
	}


	private void initData() {

		startProgressDialog();
		API_car_info();
		
	}
	

	/**
	 * Fills both date labels with the current time, zero-padded. For 3 March at 9:05 the labels
	 * read 03月03日09:05. Time.month counts from 0, which is why 1 is added.
	 */
	private void initTime() {
		
		Time t = new Time();
		t.setToNow();
		yearText = String.valueOf(t.year);
		monthText = String.valueOf(t.month + 1);
		dayText = String.valueOf(t.monthDay);
		hourText = String.valueOf(t.hour);
		MIN = String.valueOf(t.minute);
		
		if(monthText.length()==1){
			monthText = "0"+monthText;
		}
		if(dayText.length() == 1){
			dayText = "0" + dayText;
		}
		if(hourText.length() == 1){
			hourText = "0"+hourText;
		}
		if(MIN.length() == 1){
			MIN = "0"+MIN;
		}
		
		Tv_start.setText(yearText + "年" + monthText + "月"
				+ dayText + "日" + hourText + ":" + MIN);
		Tv_end.setText(yearText + "年" + monthText + "月"
				+ dayText + "日" + hourText + ":" + MIN);
	
	}
	
	/**
	 * Runs on the thread that created the activity. Code 5 means car data is ready, 9 means the
	 * favorite was added, and 17 means it was removed. Any other code is ignored.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				initView();
				break;
			case 9:
				Drawable drawable = getResources().getDrawable(
						R.drawable.favourite_act);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				car_de_fav.setCompoundDrawables(drawable, null, null, null);
				car_de_fav.setText(" 已收藏");
				// Keeps the model in step with the icon, so the next favorite click sends a delete
				// instead of another add.
				mCarDetail.favorite = "1";
				break;
			case 17:
				Drawable mDrawable = getResources().getDrawable(
						R.drawable.favourite);
				mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(),
						mDrawable.getMinimumHeight());
				car_de_fav.setCompoundDrawables(mDrawable, null, null, null);
				car_de_fav.setText(" 收藏");
				mCarDetail.favorite = "0";
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * GETs the car record, with cid and the user's uid in the query string. Success means
	 * APPTools.getCarInfo returned non-null. Otherwise the reply's errormsg is shown if present,
	 * and a reply that is not JSON is only printed.
	 */
	private void API_car_info() {
		
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/car/info?cid=" + mCid + "&uid=" + mApp.mUser.uid, 
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						
						mCarDetail = APPTools.getCarInfo(response);
						if(mCarDetail != null){
							// initView, which also closes the loading dialog, runs from the
							// handler rather than inline in this callback.
							mHandler.obtainMessage(5).sendToTarget();
						}else{
							try {
								JSONObject jo = new JSONObject(response);
								if(jo.has("errormsg")){
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stopProgressDialog();
						}
					}
				}, new ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						// A transport failure also closes the loading dialog, leaving the screen
						// without car data.
						UtilsTools.MsgBox(mContext, "网络错误");
						stopProgressDialog();
					}
			
		});
		mQueue.add(stringRequest);
	
	}
	/**
	 * Only request 0x1001, the code API_order_pay starts the payment screen with, together with
	 * result 0x2005 closes this screen. Any other result leaves it open, and onResume enables the
	 * rent button again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0x1001 && resultCode == 0x2005) {
			mBtn_rent.setText(" 已支付");
			mBtn_rent.setEnabled(false);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	private void initView() {
		
		// All three steps read mCarDetail, so they must run only after a successful parse.
		initViewpager();
		initWidget();
		initMap();
		
		// The loading dialog opened in initData closes here on a successful parse, and in
		// API_car_info on an error reply or network failure.
		stopProgressDialog();
	}
	

	@SuppressLint("SetTextI18n")
	private void initWidget() {
		
		// Payment does not use start and end times, so the time row is hidden and broadcast_id is
		// taken from the intent for API_order_pay.
		if(mType == TYPE_PAY){
			mBtn_rent.setText(" 支付");
			findViewById(R.id.car_de_time_ll).setVisibility(View.GONE);
			broadcast_id = getIntent().getStringExtra("broadcast_id");
		}
		
		((TextView)findViewById(R.id.car_de_brand)).setText(mCarDetail.brand + " " + mCarDetail.category);
		((TextView)findViewById(R.id.car_de_lic)).setText(mCarDetail.license.substring(0, 2)+"****"+ mCarDetail.license.substring(mCarDetail.license.length()-1));
		((TextView)findViewById(R.id.car_de_limit)).setText(mCarDetail.limit_of_num+"限行");
		((TextView)findViewById(R.id.car_de_address)).setText(" "+mCarDetail.position);
		((TextView)findViewById(R.id.car_de_owner_tv)).setText(" "+mCarDetail.name);
		
		// A tags value longer than one character is loaded as the icon of the promotion row; a
		// value of length 0 or 1 hides the row.
		if(mCarDetail.tags.length() > 1){
			carDetailMeiTuanLayout.setVisibility(View.VISIBLE);
			ImageLoaderUtil.loadImage(mCarDetail.tags, carDetailActIcon);
		}else{
			carDetailMeiTuanLayout.setVisibility(View.GONE);
		}
		
		// Loads the owner avatar at most 72x72 in ARGB_8888, then crops it round. A failed load is
		// ignored, leaving the view's existing image.
		ImageRequest imgRequest = new ImageRequest(mCarDetail.avator_big, 
				new Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bit) {
						Bitmap bm = UtilsTools.toRoundBitmap(bit);
						((ImageView)findViewById(R.id.car_de_owner_img)).setImageBitmap(bm);
					}
				}, 72, 72, Config.ARGB_8888, new ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError arg0) {	}	
		});
		mQueue.add(imgRequest);
		
		((TextView)findViewById(R.id.car_de_avilalbe)).setText(APPTools.getUseableTimeByString(mContext, mCarDetail.usable));
		((TextView)findViewById(R.id.car_de_gearbox)).setText(APPTools.getGearboxByIndex(mCarDetail.gearbox));
		((TextView)findViewById(R.id.car_de_mile)).setText(APPTools.getMilesByIndex(mContext, mCarDetail.miles));
		((TextView)findViewById(R.id.car_de_discharge)).setText(APPTools.getDischargeByIndex(mContext, mCarDetail.displacement));
		((TextView)findViewById(R.id.car_de_age)).setText(mCarDetail.license_date+"年");
		((TextView)findViewById(R.id.car_de_capcitity)).setText("可载"+mCarDetail.capacity+"人");
		((TextView)findViewById(R.id.car_de_config)).setText(APPTools.getConfigByString(mContext, mCarDetail.configuration));
		((TextView)findViewById(R.id.car_de_describe)).setText(mCarDetail.description);
		((TextView)findViewById(R.id.car_de_price)).setText(mCarDetail.price+" 元/天");
		
		// The hourly price is the daily price over 8, rounded up after the int cast drops any
		// fraction. For 100, 100 % 8 is 4, so 100 / 8 + 1 gives 13; for 96 it gives exactly 12.
		// The price must be numeric text, or Double.valueOf throws.
		double price = Double.valueOf(mCarDetail.price);
		if((int)price % 8 == 0){
			((TextView)findViewById(R.id.car_de_price_hour)).setText((int)price / 8 +" 元/小时");
		}else{
			((TextView)findViewById(R.id.car_de_price_hour)).setText((int)price / 8 +1+" 元/小时");
		}
		
		// Only the string "1" counts as favorited; null or any other value shows the plain icon.
		if("1".equals(mCarDetail.favorite)){
			Drawable drawable = getResources().getDrawable(R.drawable.favourite_act);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			car_de_fav.setCompoundDrawables(drawable, null, null, null);
			car_de_fav.setText("已收藏");
		}else{
			Drawable drawable = getResources().getDrawable(R.drawable.favourite);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			car_de_fav.setCompoundDrawables(drawable, null, null, null);
			car_de_fav.setText("收藏");
		}
	}



	/**
	 * Builds one pager page and one indicator dot for each non-empty URL in img_big. The index
	 * handed to the full-size viewer is the position in img_big, so skipped empty entries still
	 * count toward it.
	 */
	private void initViewpager() {

		ArrayList<View> views = new  ArrayList<View>();
		
		for(int i = 0; i < mCarDetail.img_big.length; i++){
			
			final int index = i;
			// Empty URLs get neither a page nor a dot, which keeps dot i matched to page i for
			// onPageSelected.
			if(TextUtils.isEmpty(mCarDetail.img_big[i]))
				continue;
			ImageView iv = new ImageView(mContext);
			try{
				ImageLoaderUtil.loadImage(mCarDetail.img_big[i], iv);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(mContext, ShowBigImgActivity.class).
								putExtra("imgData", mCarDetail.image_original).putExtra("index", index));
					}
				});
			
				views.add(iv);
			}catch(Exception e){}
			
			ImageView dot = new ImageView(mContext);
			// Dots are 10 by 10 pixels with 5 pixels on each side; the raw ints here are pixels,
			// not dp.
			LayoutParams layoutParams = new LayoutParams(10, 10);
			layoutParams.setMargins(5, 0, 5, 0);
			dot.setLayoutParams(layoutParams);
			dot.setImageResource(R.drawable.no);
			carDeatilDotLayout.addView(dot);
		}
		// The first dot is highlighted only when there are two or more, so a single image shows
		// one plain dot.
		if(carDeatilDotLayout.getChildCount() > 1){
			((ImageView) carDeatilDotLayout.getChildAt(0)).setImageResource(R.drawable.mylocation);
		}
		
		mViewPager.setAdapter(new AdapterViewPager(views));
		mViewPager.setCurrentItem(0);
	}
	
	/**
	 * Sets up the map once, guarded by aMap == null. Rotate, tilt, zoom and scroll gestures are
	 * all disabled, so the map is a static view of the car's spot.
	 */
	private void initMap(){
		
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setRotateGesturesEnabled(false);
			aMap.getUiSettings().setTiltGesturesEnabled(false);
			
			aMap.getUiSettings().setZoomGesturesEnabled(false);
			aMap.getUiSettings().setScrollGesturesEnabled(false);
			// Info windows for the marker come from getInfoWindow and getInfoContents in this
			// class.
			aMap.setInfoWindowAdapter(this);
			
			aMap.setOnCameraChangeListener(new OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition arg0) {

						}
						@Override
						public void onCameraChangeFinish(CameraPosition cameraPosition) {
							System.out.println("zoom level is:" + cameraPosition.tilt);
						}
					});
			LatLng mLatLng = new LatLng(mCarDetail.lat, mCarDetail.lon);
			// Centers on the car's coordinates at zoom 14, with no tilt and no bearing.
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 14, 0, 0)));
			// The anchor (0.5, 0.5) puts the middle of the pin icon on the car's position;
			// showInfoWindow then opens the address bubble without a tap.
			Marker mPoi = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
							.position(mLatLng).title(mCarDetail.position)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
			mPoi.showInfoWindow();
		}
	}
	

	/**
	 * POSTs a rental request. Volley builds the form in getParams when it sends, reading the start
	 * and end labels at that moment, along with the user's location from the application object,
	 * the car id and the owner id.
	 */
	private void API_order_apply(final String start, final String end) {
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, 
				SysConfig.APIhost + "/order/initiate", 
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, "API_order_apply  response　" + response);
				
				// Any reply containing "succ" anywhere counts as success and closes the screen.
				if(response.contains("succ")){
					UtilsTools.MsgBox(mContext, "已发送申请");
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				}else{
					
					// The button was disabled only on the pay path; this re-enable keeps it usable
					// after a rejected request. A reply without errormsg throws, and the exception
					// is only printed.
					findViewById(R.id.car_de_rent).setEnabled(true);
					
					try {
						JSONObject jo = new JSONObject(response);
						String msg = jo.getString("errormsg");
						UtilsTools.MsgBox(mContext, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				UtilsTools.MsgBox(mContext, "网络错误");
			}
			
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("uid", mApp.mUser.uid);
				map.put("long", mApp.mLocation.lon+"");
				map.put("lat", mApp.mLocation.lat+"");
				map.put("stime", UtilsTools.String_to_Timestamp2(Tv_start.getText().toString()));
				map.put("etime", UtilsTools.String_to_Timestamp2(Tv_end.getText().toString()));
				map.put("cid", mCarDetail.cid);
				map.put("owner_id", mCarDetail.uid);
				return map;
			}

		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * POSTs the broadcast_id. A reply that APPTools.getOrderInfo parses to non-null is stored on
	 * the application object, and the payment screen is started for request 0x1001.
	 */
	private void API_order_pay() {
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, 
				SysConfig.APIhost + "/order/add", 
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, "API_order_pay  response　" + response);
				
				mApp.mOrder_current = APPTools.getOrderInfo(response);

				if(mApp.mOrder_current != null){
					Intent mIntent = new Intent(mContext, RenterPaymentActivity.class);
					mIntent.putExtra("forPay", true);
					startActivityForResult(mIntent, 0x1001);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}else{
					// Either failure branch re-enables the rent button that onClick disabled
					// before sending.
					findViewById(R.id.car_de_rent).setEnabled(true);
					try {
						JSONObject jo = new JSONObject(response);
						String msg = jo.getString("errormsg");
						UtilsTools.MsgBox(mContext, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				UtilsTools.MsgBox(mContext, "网络错误");
				findViewById(R.id.car_de_rent).setEnabled(true);
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("broadcast_id", broadcast_id);
				Log.i(TAG, broadcast_id);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * POSTs uid and cid. A reply containing "succ" sends handler message 9, which sets the icon
	 * and favorite to "1". Other replies show errormsg only when it is present.
	 */
	private void API_user_favorite_add(){
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, 
				SysConfig.APIhost + "/user/favoriteadd", 
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				
				if(response.contains("succ")){
					mHandler.obtainMessage(9).sendToTarget();
				}else{
					
					try {
						JSONObject jo = new JSONObject(response);
						if(jo.has("errormsg")){
							String strMsg = jo.getString("errormsg");
							UtilsTools.MsgBox(mContext, strMsg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.toString());
				UtilsTools.MsgBox(mContext, "网络错误");
			}	
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("uid", mApp.mUser.uid);
				map.put("cid", mCarDetail.cid);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * The mirror of the add request: a reply containing "succ" sends message 17, which resets the
	 * icon and sets favorite to "0".
	 */
	private void API_user_favorite_del(){
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, 
				SysConfig.APIhost + "/user/favoritedel", 
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);

				if(response.contains("succ")){
					mHandler.obtainMessage(17).sendToTarget();

				}else{
					try {
						JSONObject jo = new JSONObject(response);
						if(jo.has("errormsg")){
							String strMsg = jo.getString("errormsg");
							UtilsTools.MsgBox(mContext, strMsg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
			}
		}, new ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
			}
			
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("uid", mApp.mUser.uid);
				map.put("cid", mCarDetail.cid);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
	
	/**
	 * Opens a bottom dialog with five pickers. i == 0 edits the start label, and any other value
	 * edits the end label.
	 */
	private void showMyTimePicker(final int i){
		
		View mDialogview = LayoutInflater.from(this).
				inflate(R.layout.mdialog_timepicker, null);
		
		// Stretches the dialog content to the full display width.
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		if(i == 0){
			((TextView)mDialogview.findViewById(R.id.time_pick_title)).setText("选择开始时间");
		}else{
			((TextView)mDialogview.findViewById(R.id.time_pick_title)).setText("选择结束时间");
		}
		dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
		dialog.show();
		np1 = (NumberPicker) mDialogview.findViewById(R.id.np1);
		np2 = (NumberPicker) mDialogview.findViewById(R.id.np2);
		np3 = (NumberPicker) mDialogview.findViewById(R.id.np3);
		np4 = (NumberPicker) mDialogview.findViewById(R.id.np4);
		np5 = (NumberPicker) mDialogview.findViewById(R.id.np5);
		
		np1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np4.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np5.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The year picker holds the current year and the next, so a span can run into January.
		Time now = new Time();
		now.setToNow();
		np1.setMaxValue(now.year + 1);
		np1.setMinValue(now.year);
		// Integer.valueOf reads padded text such as "09" as 9, so the pickers accept the
		// zero-padded fields.
		np1.setValue(Integer.valueOf(yearText));
		
		np2.setMaxValue(12);
		np2.setMinValue(1);
		np2.setValue(Integer.valueOf(monthText));
		
		np3.setMaxValue(31);
		np3.setMinValue(1);
		np3.setValue(Integer.valueOf(dayText));
		
		np4.setMaxValue(23);
		np4.setMinValue(0);
		np4.setValue(Integer.valueOf(hourText));
		
		np5.setMaxValue(59);
		np5.setMinValue(0);
		// The ranges above are month 1-12, day 1-31, hour 0-23 and minute 0-59. The day range
		// changes only when onValueChange sees a new year or month.
		np5.setValue(Integer.valueOf(MIN));
		
		np1.setOnValueChangedListener(this);
		np2.setOnValueChangedListener(this);
		np3.setOnValueChangedListener(this);
		np4.setOnValueChangedListener(this);
		np5.setOnValueChangedListener(this);
		
		mDialogview.findViewById(R.id.time_pick_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// the day as the picker shows it: a shorter month clamps it without a change event
				dayText = String.valueOf(np3.getValue());
				// onValueChange stores values unpadded, so this pads them again; a month picked as
				// 3 becomes "03", matching the label format that String_to_Timestamp2 parses
				// later.
				if(monthText.length()==1){
					monthText = "0"+monthText;
				}
				if(dayText.length() == 1){
					dayText = "0" + dayText;
				}
				if(hourText.length() == 1){
					hourText = "0"+hourText;
				}
				if(MIN.length() == 1){
					MIN = "0"+MIN;
				}
				
				if(i == 0){
					Tv_start.setText(yearText + "年" + monthText + "月"
							+ dayText + "日" + hourText + ":" + MIN);
				}
				else{
					Tv_end.setText(yearText + "年" + monthText + "月"
							+ dayText + "日" + hourText + ":" + MIN);
				}
				dialog.dismiss();
			}
		});
	}

	
	
	@Override
	public void onMapClick(LatLng arg0) {
		
	}


	/**
	 * This and getInfoWindow return the same rendered layout with a transparent background, so the
	 * bubble looks the same whichever one the map uses.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(R.layout.marker_location, null);
		render(marker, infoContent);
		infoContent.setBackgroundColor(Color.TRANSPARENT);
		return infoContent;
	}


	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_location, null);
		render(marker, infoWindow);
		infoWindow.setBackgroundColor(Color.TRANSPARENT);
		return infoWindow;
	}
	
	/**
	 * Shows the car's position text and hides the city line.
	 */
	public void render(Marker marker, View view) {
		
		((TextView)view.findViewById(R.id.marker_location_street)).setText(mCarDetail.position);
		view.findViewById(R.id.marker_location_city).setVisibility(View.GONE);
	}


	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {
		case R.id.car_de_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.car_de_start:
			showMyTimePicker(0);
			break;
		case R.id.car_de_end:
			showMyTimePicker(1);
			break;
		case R.id.car_de_fav:
			if("1".equals(mCarDetail.favorite)){
				API_user_favorite_del();
			}else{
				API_user_favorite_add();
			}
			break;
		case R.id.car_de_rent:
			//支付意向金直接跳转到支付界面
			
			if(mApp.isLogin && mApp.mUser.uid != null && mApp.mUser.uid.length() > 0)
			{
				if(mApp.mUser.flag_renter == 1)
				{
					if (mType == TYPE_PAY) {
						
						// The button is disabled while a request is in flight to avoid a double
						// submit. It is enabled again on a failed reply or request, or in onResume.
						findViewById(R.id.car_de_rent).setEnabled(false);
						API_order_pay();
					} else {
						// While isBroadcasting is set on the application object, nothing is sent
						// and the button text changes instead.
						if(!mApp.isBroadcasting){
							if (is_commit) {
								String start = UtilsTools.String_to_Timestamp2(Tv_start.getText().toString());
								String end = UtilsTools.String_to_Timestamp2(Tv_end.getText().toString());
								
								// Codes 0 and 3 both submit. Code 1 means a time is before now, 2
								// means the end is before the start, and 4 means the span is
								// longer than 7 days. Any other code does nothing.
								int state = APPTools.checkTime(start, end);
								switch (state) {
								case 0:
								case 3:
									API_order_apply(start, end);
									break;
								case 1:
									UtilsTools.MsgBox(mContext, "起止时间不得早于当前时间 ");
									break;
								case 2:
									UtilsTools.MsgBox(mContext, "结束时间不得早于开始时间");
									break;
								case 4:
									UtilsTools.MsgBox(mContext, "租车时间不得大于7天 ");
									break;
								default:
									break;
								}
							}
							else{//显示时间转轮
								is_commit = true;
								mBtn_rent.setText(" 提交");
								ll_rent_time.setVisibility(View.VISIBLE);
							}
						}
						else{
							mBtn_rent.setText("一对一不可用");
						}
					}
				}
				else{//未经过租客认证
					startActivity(new Intent(mContext, RenterAuthenBasicActivity.class));
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			else{
				startActivity(new Intent(mContext, LoginActivity.class));
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			
			break;
		case R.id.car_de_owner_img:
			// Passes the owner's name, uid and large avatar URL to the owner review screen.
			startActivity(new Intent(mContext, UserEvaDetailOwnerActivity.class).
					putExtra("Name", mCarDetail.name).putExtra("Uid", mCarDetail.uid).
					putExtra("Img", mCarDetail.avator_big));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		default:
			break;
		}
	}



	@Override
	public void onPageScrollStateChanged(int arg0) {
	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}


	/**
	 * Highlights the dot whose index equals the selected page and resets every other dot.
	 */
	@Override
	public void onPageSelected(int position) {
		
		for(int i = 0; i < carDeatilDotLayout.getChildCount(); i++){
			
			ImageView iv = (ImageView) carDeatilDotLayout.getChildAt(i);
			if(i == position){
				iv.setImageResource(R.drawable.mylocation);
			}else{
				iv.setImageResource(R.drawable.no);
			}
		}
	}


	@Override
	public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
		// Reacts to each picker: the year and month pickers also adjust the day range, while day,
		// hour and minute just store the new value unpadded.
		switch (arg0.getId()) {
		case R.id.np1:
			yearText = String.valueOf(arg2);
			// 通过年份，判断月份的天数
			int year1 = Integer.valueOf(yearText);
			// Gregorian leap rule: 2024 is a leap year and 2100 is not. Only a February selection
			// changes the day range here, to 29 or 28.
			if (((year1 % 4 == 0) && (year1 % 100 != 0)) || (year1 % 400 == 0)) {
				// 闰年
				if (np2.getValue() == 2) {
					// 判断是否为2月，如果是，天数+1
					np3.setMaxValue(29);
				}
			} else {
				// 平年
				if (np2.getValue() == 2) {
					// 判断是否为2月，如果是，天数-1
					np3.setMaxValue(28);
				}
			}
			break;
		case R.id.np2:
			// Sets days per month: February depends on yearText, April, June, September and
			// November get 30, and the rest get 31. The picker clamps the current day if it is now
			// past the new maximum.
			if (arg2 == 2) {
				int year = Integer.valueOf(yearText);
				if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
					// 闰年
					np3.setMaxValue(29);
				} else {
					// 平年
					np3.setMaxValue(28);
				}
			} else if (arg2 == 4 || arg2 == 6 || arg2 == 9 || arg2 == 11) {
				// 判断是否为小月
				np3.setMaxValue(30);
			} else {
				// 其他月份
				np3.setMaxValue(31);
			}
			// Stored after the range update and unpadded; the OK button adds the leading zero.
			monthText = String.valueOf(arg2);
			break;
		case R.id.np3:
			dayText = String.valueOf(arg2);
			break;
		case R.id.np4:
			hourText = String.valueOf(arg2);
			break;
		case R.id.np5:
			MIN = String.valueOf(arg2);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Uses the same slide-out animation as the back arrow.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Re-enables the rent button on each resume, including the return from the payment screen.
		findViewById(R.id.car_de_rent).setEnabled(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	/**
	 * Creates the dialog lazily. stopProgressDialog nulls the field after dismissing, so the next
	 * start builds a fresh dialog, and a stop before any start does nothing.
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

}
