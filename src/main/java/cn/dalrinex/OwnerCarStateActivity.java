/*
 * Shows the current car on an AMap map and offers four actions from a bottom bar: locate the car,
 * draw its track over a chosen time span, list fault flags, and show this month's driving figures.
 * Each action builds a URL from SysConfig.APIhost and the user and car ids held by the APP
 * instance, queues a Volley string request, and handles the reply on the main thread. The position
 * reply is handed to myHandler as message 0x100 or 0x101 rather than drawn directly. The activity
 * is also the map's LocationSource, so device fixes come back through onLocationChanged. The date
 * fields YY, MM, DD, HH and MIN are state shared by the track dialog, the picker dialog and
 * onValueChange.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.DebugInfo;
import entity.MonthData;

import java.util.ArrayList;
import java.util.List;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.GpsCorrect;
import tools.UtilsTools;

/**
 * Handles its own clicks, feeds device locations to the map, and receives number picker changes,
 * so the listeners registered below all point back at this instance.
 */
public class OwnerCarStateActivity extends Activity implements
		OnClickListener, LocationSource, AMapLocationListener,
		OnValueChangeListener {
	/**
	 * Tag for the response bodies that each request logs before parsing.
	 */
	private String TAG = "dalrinex";

	private MapView mapView;
	private Context mContext;
	private ImageView state_loc, state_track, state_debug, state_basic;
	private APP mApp;
	private RequestQueue mQueue;
	protected MonthData monthData;
	protected DebugInfo debugInfo;
	protected PolylineOptions trace;
	/**
	 * Car position from the /car/state reply after GpsCorrect.transform; myHandler reads it when
	 * handling message 0x100.
	 */
	private LatLng carLatLng;
	/** 高德地图变量 **/
	private LatLng location;
	private AMap aMap;//地图控制器
	/**
	 * Set by activate and cleared by deactivate; while set, every AMap fix is passed on to it so
	 * the map can draw the my-location dot.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Created lazily in activate and destroyed and nulled in deactivate, so at most one location
	 * proxy is alive at a time.
	 */
	private LocationManagerProxy aMapManager;
	
	private int State = -1;
	// 年份，月份，日期 ,小时和分钟
	private String YY, MM, DD, HH, MIN;
	protected TextView Tv_start, Tv_end;
	/**
	 * Kept as fields so onValueChange can read np2 and change np3's range while the picker dialog
	 * is open.
	 */
	private NumberPicker np1, np2, np3, np4, np5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_owner_car_state);
		mapView = (MapView) this.findViewById(R.id.car_stat_map);
		// The map view receives the saved state here before initActivity calls getMap in initMap.
		mapView.onCreate(savedInstanceState);

		initActivity();
	}

	/** 初始化Activity **/
	private void initActivity() {
		this.mContext = this;
		mApp = (APP) this.getApplication();
		// One queue per activity, shared by all four request methods.
		mQueue = Volley.newRequestQueue(mContext);
		(this.findViewById(R.id.owner_car_back))
				.setOnClickListener(this);
		state_loc = (ImageView) this.findViewById(R.id.car_stat_1);
		state_track = (ImageView) this.findViewById(R.id.car_stat_2);
		state_debug = (ImageView) this.findViewById(R.id.car_stat_3);
		state_basic = (ImageView) this.findViewById(R.id.car_stat_4);
		state_loc.setOnClickListener(this);
		state_track.setOnClickListener(this);
		state_debug.setOnClickListener(this);
		state_basic.setOnClickListener(this);

		// initMap must run before any reply reaches myHandler, because both handler cases
		// dereference aMap.
		initTime();// 初始化时间为当前时间
		initMap();// 高德初始化地图
		// The car position is requested as soon as the screen opens, so the map starts on the car
		// or, failing that, on the user.
		API_car_state(); // 默认地图定位

	}

	/** 初始化初始时间 为系统当前时间 **/
	private void initTime() {
		Time t = new Time();
		t.setToNow();
		YY = String.valueOf(t.year);
		// Time.month counts from 0, so January becomes 1.
		MM = String.valueOf(t.month + 1);
		DD = String.valueOf(t.monthDay);
		HH = String.valueOf(t.hour);
		MIN = String.valueOf(t.minute);
		
		
		// Pads each field to two digits, so 5 March at 9:07 gives MM "03", DD "05", HH "09" and
		// MIN "07"; the year is left as is.
		if (MM.length() == 1)
			MM = "0" + MM;
		if (DD.length() == 1)
			DD = "0" + DD;
		if (HH.length() == 1)
			HH = "0" + HH;
		if (MIN.length() == 1)
			MIN = "0" + MIN;
	}
	
	
	/**初始化地图信息 **/
	private void initMap() {
		// Runs the setup once; later calls keep the existing controller and style.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setRotateGesturesEnabled(true);
			aMap.getUiSettings().setTiltGesturesEnabled(true);
			aMap.getUiSettings().setZoomGesturesEnabled(true);
			aMap.getUiSettings().setScrollGesturesEnabled(true);
			aMap.getUiSettings().setCompassEnabled(true);
			aMap.getUiSettings().setScaleControlsEnabled(true);
			aMap.getUiSettings().setMyLocationButtonEnabled(false);//不需要自带的回到定位处
			MyLocationStyle myLocationStyle = new MyLocationStyle();
			myLocationStyle.myLocationIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.mylocation));
			myLocationStyle.radiusFillColor(getResources().getColor(
					R.color.main_little));
			myLocationStyle.strokeColor(Color.TRANSPARENT);
			aMap.setMyLocationStyle(myLocationStyle);
			// The only setMyLocationEnabled(true) call is in myHandler's 0x101 case, so location
			// updates start from there.
			aMap.setLocationSource(this);
			
		}
	}
	
	
	

	/**
	 * Asks for the car's last position; an errormsg reply or coordinates not both above 1 send
	 * 0x101 (show the user), usable coordinates send 0x100 (show the car).
	 */
	private void API_car_state() {

		String url = SysConfig.APIhost + "/car/state?uid=" + mApp.mUser.uid
				+ "&cid=" + mApp.mCar_current.cid;

		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						Message message = new Message();
						 try {
							JSONObject json = new JSONObject(response);
	                        if(json.has("errormsg")){
	                        String msg = json.getString("errormsg"); 
	                        UtilsTools.MsgBox(mContext, msg);
	                        message.what = 0x101;
	                        }else{
	                        carLatLng = new LatLng(json.getDouble("lat"), json.getDouble("lon"));
	        				if (carLatLng != null) {
								// A reply such as lat 0, lon 0 is treated as no position and falls
								// back to the user's own location.
								if((carLatLng.latitude>1)&&(carLatLng.longitude>1)){
	        				    carLatLng = GpsCorrect.transform(
	        				    		carLatLng.latitude,
	        							carLatLng.longitude);
	        					message.what = 0x100;
								}else{
		        					message.what = 0x101;
								}
							} 
	        			
	        			}	
					     // Reached only when parsing succeeds; a malformed reply or missing lat or
					     // lon throws first, so no message is sent and the map stays where it is.
					     myHandler.sendMessage(message);
	                       } catch (JSONException e) {
						e.printStackTrace();
					}	
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						// Only this request tells the user about network failures; the others just
						// log them.
						UtilsTools.MsgBox(mContext, "网络错误,无法获取车辆当前位置");
					}
				});
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		// All four icons are reset first, so only the clicked one shows its highlighted "_o"
		// image.
		resetBottomBar();
		switch (v.getId()) {
		case R.id.car_stat_1:
			state_loc.setImageResource(R.drawable.state1_o);
			API_car_state();
			break;
		case R.id.car_stat_2:
			state_track.setImageResource(R.drawable.state2_o);
			showTrack();
			break;
		case R.id.car_stat_3:
			state_debug.setImageResource(R.drawable.state3_o);
			API_car_debug();
			break;
		case R.id.car_stat_4:
			state_basic.setImageResource(R.drawable.state4_o);
			API_car_basic();
			break;
		case R.id.owner_car_back:
			finish();
			// Same slide animation as onBackPressed.
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		}

	}

	private void API_car_basic() {
		// The month parameter is GetCurrentTime() integer-divided by 1000, so the URL logged here
		// matches the one requested below.
		Log.i(TAG, SysConfig.APIhost + "/car/monthdata?cid="
				+ mApp.mCar_current.cid + "&month="+ UtilsTools.GetCurrentTime() / 1000);
		String url = SysConfig.APIhost + "/car/monthdata?cid="
				+ mApp.mCar_current.cid + "&month="
				+ UtilsTools.GetCurrentTime() / 1000;
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// A null result counts as a failed reply; its errormsg is shown, and a
						// reply with no errormsg only prints the JSON exception.
						monthData = APPTools.getMonthData(response);
						if (monthData != null)
							showBasic();
						else{
							 try {
								JSONObject json = new JSONObject(response);
								String msg = json.getString("errormsg"); 
								UtilsTools.MsgBox(mContext, msg);
							    } catch (JSONException e) {
								e.printStackTrace();
							    }
							}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
					}
				});
		mQueue.add(stringRequest);
	}

	private void API_car_debug() {
		String url = SysConfig.APIhost + "/car/fault?cid="
				+ mApp.mCar_current.cid;

		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);

						// debugInfo is stored in a field because showDebug reads it again to mark
						// the fault icons.
						debugInfo = APPTools.getDebugInfo(response);
						if (debugInfo != null) {
							String msg = "";

							// Any flag other than the string "0" counts as a fault, and each fault
							// appends its label followed by the list separator.
							if (!debugInfo.getOil().equals("0"))
								msg += "燃油和进气系统、";

							if (!debugInfo.getIgnition().equals("0"))
								msg += "点火系统、";

							if (!debugInfo.getExhaust().equals("0"))
								msg += "废气控制相关系统、";

							if (!debugInfo.getIdle().equals("0"))
								msg += "车速感知，怠速控制相关系统、";

							if (!debugInfo.getCompute().equals("0"))
								msg += "控制电脑相关系统、";

							if (!debugInfo.getGearbox().equals("0"))
								msg += "变速箱相关系统、";

							if (!debugInfo.getBattery().equals("0"))
								msg += "蓄电池健康状态、";

							// Drops the trailing separator; for oil and battery faults the text
							// becomes the oil label, a separator, then the battery label. With no
							// faults msg stays empty and is passed on unchanged.
							if (msg.length() > 1)
								msg = msg.substring(0, msg.length() - 1);
							showDebug(msg);
						} else{
							 try {
								JSONObject json = new JSONObject(response);
								String msg = json.getString("errormsg"); 
								UtilsTools.MsgBox(mContext, msg);
							    } catch (JSONException e) {
								e.printStackTrace();
							    }
							}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * start and end are the timestamp strings produced by UtilsTools.String_to_Timestamp2 in
	 * showTrack.
	 */
	private void API_car_track(String start, String end) {
		String url = SysConfig.APIhost + "/car/track?cid="
				+ mApp.mCar_current.cid + "&start_time=" + start + "&end_time="
				+ end;

		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);						
						List<LatLng> mTracePoints = new ArrayList<LatLng>();
						mTracePoints = APPTools.getLatLonPointsList(response);
						
						// A new polyline is built for every reply and added on top of whatever is
						// already drawn, since nothing here clears the map.
						trace = new PolylineOptions();
						trace.width(5f);
						int mTracePointsCount = 0;
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						// Stores the count and tests it in one expression; an empty list is
						// treated as an error reply and its errormsg is shown.
						if ((mTracePointsCount = mTracePoints.size()) > 0) {
							trace.addAll(mTracePoints);
							for (int i = 0; i < mTracePointsCount; i++) {
								boundsBuilder.include(mTracePoints.get(i));
							}
							aMap.addPolyline(trace);
							// Fits the camera so every track point is visible, with 14 pixels of
							// padding around the bounds.
							aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
									boundsBuilder.build(), 14));
						} else{
						 try {
							JSONObject json = new JSONObject(response);
							String msg = json.getString("errormsg"); 
							UtilsTools.MsgBox(mContext, msg);
						    } catch (JSONException e) {
							e.printStackTrace();
						    }
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
					}
				});
		mQueue.add(stringRequest);
	}

	private void showBasic() {
		View view = LayoutInflater.from(OwnerCarStateActivity.this).inflate(
				R.layout.mdialog_state_basic, null);
		// The dialog is shown before its fields are filled; the inflated views stay live, so the
		// texts set below still appear.
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(view);
		dialog.show();

		((TextView) view.findViewById(R.id.dialog_basic_oil_total))
				.setText(monthData.getOil_total() + " L");
		// drive_time is in seconds and must be numeric; for example 5430 gives 1 hour (5430 /
		// 3600) and 30 minutes (1830 / 60).
		int sec = Integer.valueOf(monthData.getDrive_time());
		int Hour = sec / 3600;
		int Min = (sec % 3600) / 60;
		((TextView) view.findViewById(R.id.dialog_basic_drive_time))
				.setText(Hour + " 小时" + Min + " 分");
		((TextView) view.findViewById(R.id.dialog_basic_speed)).setText(monthData
				.getSpeed() + " km / h");
		view.findViewById(R.id.dialog_cancle).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	private void showDebug(String msg) {
		View view = LayoutInflater.from(OwnerCarStateActivity.this).inflate(
				R.layout.mdialog_state_fault, null);
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(view);
		dialog.show();

		// Text longer than one character means at least one fault; otherwise the layout's default
		// text and icons stay as they are.
		if (msg.length() > 1) {
			TextView tv = (TextView) view.findViewById(R.id.dialog_state);
			tv.setText("您的 " + msg + "有故障，请联系客服 4000-000-000。");
			tv.setTextColor(0xFFFF6C00);
			tv.setFocusable(true);
			tv.setFocusableInTouchMode(true);

			// These checks repeat the ones in API_car_debug, so each flagged system's icon matches
			// a label in the message.
			if (!debugInfo.getOil().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_1))
						.setImageResource(R.drawable.falut_state);

			if (!debugInfo.getIgnition().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_2))
						.setImageResource(R.drawable.falut_state);

			if (!debugInfo.getExhaust().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_3))
						.setImageResource(R.drawable.falut_state);

			if (!debugInfo.getIdle().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_4))
						.setImageResource(R.drawable.falut_state);

			if (!debugInfo.getCompute().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_5))
						.setImageResource(R.drawable.falut_state);

			if (!debugInfo.getGearbox().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_6))
						.setImageResource(R.drawable.falut_state);

			if (!debugInfo.getBattery().equals("0"))
				((ImageView) view.findViewById(R.id.dialog_state_7))
						.setImageResource(R.drawable.falut_state);
		}

		view.findViewById(R.id.dialog_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the fault request again; its reply opens a fresh dialog while this
						// one closes.
						API_car_debug();
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.dialog_cancle).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

	}

	private void showTrack() {
		View view = LayoutInflater.from(OwnerCarStateActivity.this).inflate(
				R.layout.mdialog_state_track, null);
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(view);
		dialog.show();

		Tv_start = (TextView) view.findViewById(R.id.dialog_start);
		Tv_end = (TextView) view.findViewById(R.id.dialog_end);

		// 初始化进来后时间的显示
		Tv_start.setText(YY + "年" + MM + "月" + DD + "日" + HH + ":" + MIN);
		// The end label shows the day without a leading zero, so "05" is shown as 5; both labels
		// start at the same instant.
		Tv_end.setText(YY + "年" + MM + "月" + Integer.valueOf(DD) + "日" + HH + ":"
				+ MIN);

		Tv_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyTimePicker(0);
			}
		});

		Tv_end.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMyTimePicker(1);
			}
		});

		view.findViewById(R.id.dialog_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The labels are turned back into timestamps, so they must keep the year,
						// month, day and time format written by this method and the picker.
						String start = UtilsTools.String_to_Timestamp2(Tv_start
								.getText().toString());
						String end = UtilsTools.String_to_Timestamp2(Tv_end
								.getText().toString());
						// Code 2 shows the end-before-start message and code 4 the over-seven-days
						// message; any other value sends the request and closes the dialog.
						int period = APPTools.checkTimeWithoutCurrent(start,end);
						if(period==2)
							UtilsTools.MsgBox(mContext, "结束时间不得早于开始时间");
						else if(period==4)
							UtilsTools.MsgBox(mContext, "查询时间不得大于7天 ");
						else{
							API_car_track(start,end);
							dialog.dismiss();
						}
					}
				});

		view.findViewById(R.id.dialog_cancle).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Restores the plain icon on all four bottom bar buttons.
	 */
	private void resetBottomBar() {
		state_loc.setImageResource(R.drawable.state1);
		state_track.setImageResource(R.drawable.state2);
		state_debug.setImageResource(R.drawable.state3);
		state_basic.setImageResource(R.drawable.state4);
	}
	
	
	/** 高德 **/
	
	
	@Override
	public void onLocationChanged(Location location) {

	}

	/**
	 * The provider callbacks and the plain Location overload have empty bodies; only AMapLocation
	 * fixes are used.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Forwards every fix so the my-location dot keeps moving while the map is listening.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);
		}
		// Moves the camera only on the first fix, at zoom 14; later fixes leave the camera alone.
		if (location == null) {
			location = new LatLng(aLocation.getLatitude(),
					aLocation.getLongitude());
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(location, 14, 0, 0)));
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			// Asks the "lbs" provider for updates at most every 5000 ms or every 10 m of movement.
			aMapManager.requestLocationUpdates(
					"lbs", 5000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			// The proxy is destroyed and dropped, so the next activate builds a new one.
			aMapManager.destory();
		}
		aMapManager = null;
	}
	
	
	/** 时间选择对话框 **/
	private void showMyTimePicker(final int which)
	{
		View mDialogview=LayoutInflater.from(OwnerCarStateActivity.this).inflate(R.layout.mdialog_timepicker, null); 
		// Stretches the dialog content to the full display width.
		mDialogview.setMinimumWidth(this.getWindowManager().getDefaultDisplay().getWidth());  //设置对话框的大小
		if(which==0)
			((TextView)mDialogview.findViewById(R.id.time_pick_title)).setText("选择开始时间");
		else{
			((TextView)mDialogview.findViewById(R.id.time_pick_title)).setText("选择结束时间");
			// For the end picker the day loses any leading zero, matching the end label; OK pads
			// it again.
			DD="" + Integer.valueOf(DD);
		}
			
		
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(mDialogview); 
		// This overload replaces the earlier setView and removes the spacing around the view.
		dialog.setView(mDialogview, 0, 0, 0, 0);
		dialog.getWindow().setGravity(Gravity.BOTTOM);      //此处可以设置dialog显示的位置
		dialog.getWindow().setWindowAnimations(R.style.mystyle);  //添加动画
		dialog.show();
		
		np1=(NumberPicker) mDialogview.findViewById(R.id.np1);
		np2=(NumberPicker) mDialogview.findViewById(R.id.np2);
		np3=(NumberPicker) mDialogview.findViewById(R.id.np3);
		np4=(NumberPicker) mDialogview.findViewById(R.id.np4);
		np5=(NumberPicker) mDialogview.findViewById(R.id.np5);
		
		np1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);   //禁止输入
		np2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); 
		np3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np4.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np5.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The year range runs from 2014 to the later of 2020 and the current year.
		np1.setMaxValue(Math.max(2020, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));
		np1.setMinValue(2014);
		np1.setValue(Integer.valueOf(YY));
		
		np2.setMaxValue(12);
		np2.setMinValue(1);
		np2.setValue(Integer.valueOf(MM));
		
		np3.setMaxValue(31);
		np3.setMinValue(1);
		// The day range starts at 31 whatever the month; onValueChange narrows it only when the
		// year or month is changed.
		np3.setValue(Integer.valueOf(DD));
		
		np4.setMaxValue(23);
		np4.setMinValue(0);
		np4.setValue(Integer.valueOf(HH));
		
		np5.setMaxValue(59);
		np5.setMinValue(0);
		np5.setValue(Integer.valueOf(MIN));
		
		// Every change is written straight into YY, MM, DD, HH or MIN, so a change stays in those
		// fields even if this dialog closes without OK.
		np1.setOnValueChangedListener(this);
		np2.setOnValueChangedListener(this);
		np3.setOnValueChangedListener(this);
		np4.setOnValueChangedListener(this);
		np5.setOnValueChangedListener(this);
		
		mDialogview.findViewById(R.id.time_pick_ok).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// onValueChange stores values unpadded, so choosing month 7 gives "7", and OK
				// turns it into "07" before building the label.
				if (MM.length() == 1)
					MM = "0"+MM;
				if (DD.length() == 1)
					DD = "0"+DD;
				if (HH.length() == 1)
					HH = "0" + HH;
				if (MIN.length() == 1)
					MIN = "0" + MIN;
				
				// which 0 writes the start label and any other value writes the end label.
				if(which==0)
					Tv_start.setText(YY + "年" + MM + "月" + DD + "日" + HH + ":" + MIN  );
				else
					Tv_end.setText(YY + "年" + MM + "月" + DD + "日" + HH + ":" + MIN  );
				dialog.dismiss();
			}
		});
	}


	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Keeps the day picker's maximum in step with the chosen month and year, and copies each
		// new value into its shared field.
		switch (picker.getId()) {
		case R.id.np1:
		{
			YY = String.valueOf(newVal); 
			int year=Integer.valueOf(YY);
			// Leap year test: divisible by 4 but not by 100, or divisible by 400, so 2024 and 2000
			// allow 29 days and 2100 allows 28; it only matters while February is selected.
			if(year%4==0&&year%100!=0||year%400==0)
			{
				if(np2.getValue()==2)
				np3.setMaxValue(29);
			}else{
				if(np2.getValue()==2)
				np3.setMaxValue(28);
			}
		}
			break;
		case R.id.np2:
			{
				// February reads the year already stored in YY; April, June, September and
				// November allow 30 days and every other month 31.
				if(newVal==2)
				{
					int year=Integer.valueOf(YY);
					if(year%4==0&&year%100!=0||year%400==0)
						np3.setMaxValue(29);
					else
						np3.setMaxValue(28);
				}
				else if(newVal==4||newVal==6||newVal==9||newVal==11)
				{
					np3.setMaxValue(30);
				}else{
					np3.setMaxValue(31);
				}
			// MM is updated only after the day range has been set from the new month.
			MM = String.valueOf(newVal); 
			break;
			}
		case R.id.np3:
			DD = String.valueOf(newVal); 
			break;
		case R.id.np4:
			HH = String.valueOf(newVal); 
			break;
		case R.id.np5:
			MIN = String.valueOf(newVal); 
			break;
		}
	}
	
	/**
	 * Each lifecycle callback is forwarded to mapView so the map follows the activity's lifecycle.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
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

	/** 手机Back事件 处理 **/
	public void onBackPressed() {
		// Closes with a slide animation instead of the default back behaviour.
		finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	};
	
	
	/** 高德地图的异步任务 **/
	public Handler myHandler = new Handler() {
		// 0x100 centers on the car at zoom 14 and drops a pin anchored at its center, adding
		// another pin each time. 0x101 turns on the my-location layer and recenters at zoom 15
		// only if a fix has already arrived; otherwise the first fix in onLocationChanged moves
		// the camera.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0x100:
				//绘制标记
				aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
						new CameraPosition(carLatLng, 14, 0, 0)));
				aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
						.position(carLatLng)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
				break;
			case 0x101:
				aMap.setMyLocationEnabled(true);// 设置为true表示显示定位蓝色小圆点,false表示隐藏定位蓝色小圆点
				if (location != null)
					aMap.moveCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition(location, 15,
									0, 0)));
				break;
			}
			super.handleMessage(msg);
		};
	};
}
