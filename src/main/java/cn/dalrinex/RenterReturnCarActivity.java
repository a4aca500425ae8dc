/*
 * Shows a rental order's return details and lets the renter request, or the owner confirm, the
 * car's return. onCreate reads the role from the launching intent, then loads return info with a
 * GET request; on success the parsed order replaces mOrder and message 5 fills the text views and
 * a fixed map pinned at the renter's coordinates. Pressing the confirm button posts to the return
 * endpoint, and a response containing "succ" sends message 256, which shows a role-specific
 * notice, advances the shared current order's step and closes the screen. The activity forwards
 * its lifecycle calls to the map view.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.AMap;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.ORDER;

import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class RenterReturnCarActivity extends Activity implements
		View.OnClickListener, AMap.InfoWindowAdapter {
	private APP mApp;
	private Context mContext;
	private ORDER mOrder;
	/**
	 * Comes from the "Role" intent extra and defaults to 0 when the extra is absent; only a match
	 * with SysConfig.OWNER switches the screen to the owner texts and request type.
	 */
	private int Role;
	private RequestQueue mQueue;

	private AMap aMap;
	private MapView mapView;
	private String TAG = "dalrinex";
	/**
	 * Sent as is_renter in the info query: it stays 1 for renters and is set to 0 for owners in
	 * initActivity.
	 */
	private int mIsRenter = 1;

	// ProgressDialog
	private CustomProgressDialog progressDialog = null;

	// Handler for API callback
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:
				// return car
				if (Role == SysConfig.OWNER)
					UtilsTools.MsgBox(mContext, "\u60a8\u5df2\u540c\u610f\u7ea6\u5ba2\u7684\u8fd8\u8f66\u8bf7\u6c42");
				else
					UtilsTools.MsgBox(mContext, "\u5df2\u5411\u8f66\u4e3b\u53d1\u9001\u8fd8\u8f66\u7533\u8bf7");

				// Advances the order held by the application, not mOrder, which may already have
				// been replaced by the freshly fetched order.
				mApp.mOrder_current.step++;
				finish();
				break;

			// Sent only after a successful info fetch, so the views and map are filled from the
			// server's copy of the order.
			case 5:
				stopProgressDialog();
				initView();
				initMap();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, and mapView.onCreate must run
		// before initMap calls getMap.
		setContentView(R.layout.activity_renter_return_car);

		mapView = (MapView) findViewById(R.id.return_map);
		mapView.onCreate(savedInstanceState);

		initActivity();
	}

	private void initActivity() {
		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		mOrder = mApp.mOrder_current;
		// Without this extra, Role stays 0 and the renter texts are used unless SysConfig.OWNER is
		// also 0.
		Role = getIntent().getIntExtra("Role", 0);

		if (Role == SysConfig.OWNER) {
			((TextView) findViewById(R.id.return_car_title_tv)).setText("\u786e\u8ba4\u6536\u8f66");
			mIsRenter = 0;
		}

		// From step 3 on, the confirm button is no longer shown
		if (mOrder.step >= 3)
			findViewById(R.id.return_car_ok).setVisibility(View.GONE);

		findViewById(R.id.return_car_back).setOnClickListener(this);
		findViewById(R.id.return_car_ok).setOnClickListener(this);

		// Starts the fetch last, so initView and initMap run later from message 5, never directly
		// from onCreate.
		initData();

	}

	private void initData() {
		startProgressDialog();
		API_order_returncarinfo();
	}

	private void initMap() {
		// Guards against a second setup, so a repeated message 5 neither re-centres the camera nor
		// adds a second pin.
		if (aMap == null) {
			aMap = mapView.getMap();
			// All four gestures are turned off, so the map stays fixed on the pin at zoom 14.
			aMap.getUiSettings().setRotateGesturesEnabled(false);
			aMap.getUiSettings().setTiltGesturesEnabled(false);
			aMap.getUiSettings().setZoomGesturesEnabled(false);
			aMap.getUiSettings().setScrollGesturesEnabled(false);
			aMap.setInfoWindowAdapter(this);
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
					System.out.println("zoom level is:" + cameraPosition.tilt);
				}

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
				}
			});
			// Both the camera target and the pin use the renter coordinates of the order returned
			// by the server.
			LatLng mLatLng = new LatLng(mOrder.renter_lati, mOrder.renter_lng);

			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(mLatLng,
							(float) 14.0, (float) 0.0, 0.0f)));

			aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.position(mLatLng)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.pin)));

		}
	}

	private void initView() {

		if (Role == SysConfig.OWNER) {
			findViewById(R.id.return_car_show_tv).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.return_car_ok)).setText("\u786e\u8ba4\u6536\u8f66");
			((TextView) findViewById(R.id.return_car_show_tv))
					.setText("\u4e3a\u907f\u514d\u60a8\u7684\u7ecf\u6d4e\u635f\u5931\uff0c\u8bf7\u53ca\u65f6\u9a8c\u8f66\uff0c\u5982\u53d1\u73b0\u522e\u8e6d\u7b49\u95ee\u9898\uff0c\u8bf7\u52a1\u5fc5\u5728\u6536\u8f66\u540e24\u5c0f\u65f6\u5185\u8054\u7cfb\u5ba2\u670d\u3002");
		} else {
			((Button) findViewById(R.id.return_car_ok)).setText("\u8fd8\u8f66\u7533\u8bf7");
			findViewById(R.id.return_car_show_tv).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.return_car_start_pre))
				.setText(UtilsTools.Timestamp_to_String(
						mOrder.start_time + "").substring(0, 16));
		((TextView) findViewById(R.id.return_car_end_pre))
				.setText(UtilsTools.Timestamp_to_String(mOrder.end_time + "")
						.substring(0, 16));
		((TextView) findViewById(R.id.return_car_cost_pre))
				.setText(mOrder.rent_fee + " \u5143");

		((TextView) findViewById(R.id.return_car_owner_tel))
				.setText(mOrder.phone);

		((TextView) findViewById(R.id.return_car_gettime_real))
				.setText(UtilsTools.Timestamp_to_String(mOrder.fetch_time + "")
						.substring(0, 16));

		// Uses the owner's pickup time only when that string is longer than one character;
		// otherwise the return time shown is the server's current_time. A null owner_get would
		// throw here.
		if (mOrder.owner_get.length() > 1) {
			((TextView) findViewById(R.id.return_car_returntime))
					.setText(UtilsTools.Timestamp_to_String(
							mOrder.owner_get + "").substring(0, 16));
		} else {
			((TextView) findViewById(R.id.return_car_returntime))
					.setText(UtilsTools.Timestamp_to_String(
							mOrder.current_time + "").substring(0, 16));
		}

		((TextView) findViewById(R.id.return_car_delay_cost))
				.setText((Integer.valueOf(mOrder.over_penalty) + Integer
						.valueOf(mOrder.over_insurance_fee)) + " \u5143");

		if (Role == SysConfig.OWNER) {
			((TextView) findViewById(R.id.return_car_owner_tel_tv))
					.setText("\u7ea6\u5ba2\u7535\u8bdd");
			// Owners see the other party's phone label and do not see the late-fee row.
			findViewById(R.id.return_car_delay_cost_ll).setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a GET query from the order id and mIsRenter; the response is parsed by
	 * APPTools.getReturncarInfo, and a null result means failure.
	 */
	private void API_order_returncarinfo() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/order/returncarinfo?" + "oid=" + mOrder.oid
				+ "&is_renter=" + mIsRenter, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, "API_order_returncarinfo" + response);
				// On failure, message.what keeps its default of 0, which the handler ignores, so
				// only the progress dialog dismissal and any errormsg popup remain.
				Message message = new Message();

				ORDER order = APPTools.getReturncarInfo(response);
				if (order != null) {
					mOrder = order;
					message.what = 5;
				} else {
					// The dialog is dismissed here on failure; on success it is dismissed later by
					// the handler for message 5.
					stopProgressDialog();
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

				mHandler.sendMessage(message);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "\u7f51\u7edc\u9519\u8bef");
				stopProgressDialog();
			}
		});
		mQueue.add(stringRequest);
	}

	private void API_order_returncar() {

		// Sends oid and a type of 2 for owners or 1 for renters as POST form fields from
		// getParams.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/returncar",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// Any response body containing the substring "succ" counts as success;
						// anything else is checked for an errormsg field only.
						if (response.contains("succ"))
							mHandler.obtainMessage(256).sendToTarget();
						else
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
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "\u7f51\u7edc\u9519\u8bef");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("oid", mOrder.oid);
				if (Role == SysConfig.OWNER)
					map.put("type", "2");
				else
					map.put("type", "1");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_car_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;

		case R.id.return_car_ok:
			if (Role == SysConfig.OWNER) {
				// Owners must confirm in a dialog first. Its negative button sends the return
				// request, and the positive button has no listener, so it only closes the dialog.
				new AlertDialog.Builder(mContext)
						.setMessage(
								"\u8bf7\u786e\u5b9a\u60a8\u7684\u8f66\u8f86\u662f\u5426\u5df2\u5230\u8fbe\u6307\u5b9a\u4ea4\u8f66\u5730\u70b9\uff0c\u4ee5\u907f\u514d\u4e0d\u5fc5\u8981\u7684\u7ea0\u7eb7\u3002")
						.setNegativeButton("\u786e\u5b9a",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										API_order_returncar();
									}
								}).setPositiveButton("\u53d6\u6d88", null).show();
			} else
				API_order_returncar();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view needs each host lifecycle call forwarded to it, which is why onResume,
		// onPause, onSaveInstanceState and onDestroy all pass through.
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

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/*
	 * 
	 * --------------------------- InfoWindowAdapter---------------------------
	 */

	@Override
	public View getInfoContents(Marker marker) {
		// Both adapter methods inflate the same layout and pass it to render; the background value
		// 0x00000000 has zero alpha, so it is fully transparent.
		View infoContent = getLayoutInflater().inflate(
				R.layout.marker_location, null);
		render(marker, infoContent);
		infoContent.setBackgroundColor(0x00000000);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_location,
				null);
		render(marker, infoWindow);
		infoWindow.setBackgroundColor(0x00000000);
		return infoWindow;
	}

	/**
	 * Clears the street text and hides the city row whichever marker is given, so the window shows
	 * no location details.
	 */
	public void render(Marker marker, View view) {
		((TextView) view.findViewById(R.id.marker_location_street)).setText("");
		view.findViewById(R.id.marker_location_city).setVisibility(View.GONE);
	}

	// dialog control

	private void startProgressDialog() {
		// The dialog is created lazily and reused while it exists; stopProgressDialog sets the
		// field to null, so the next start builds a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("\u6b63\u5728\u52a0\u8f7d\u4e2d...");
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
