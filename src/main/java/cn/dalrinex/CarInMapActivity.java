/*
 * Shows the current car on a map. The camera is centred on the car's latitude and longitude, a pin
 * marker titled with its address is added, and the marker's info window is opened at once. The
 * activity is its own info-window adapter and fills the window from mCar.position. Each activity
 * lifecycle call is forwarded to the MapView so it can create, resume, pause, save and release its
 * map.
 */
package cn.dalrinex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import constants.APP;

import entity.CARINFO;

/**
 * 车辆位置：在地图上标出 mApp.mCar_current（车辆详情页加载后设置）的位置和地址
 */
public class CarInMapActivity extends Activity implements View.OnClickListener, InfoWindowAdapter {

	private MapView mapView;
	private AMap aMap;
	private CARINFO mCar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_in_map);
		// The car is read from the application object and its lat, lon and position are used
		// directly, so it must be set before this screen opens.
		mCar = ((APP) getApplication()).mCar_current;
		findViewById(R.id.car_in_map_back).setOnClickListener(this);
		mapView = (MapView) findViewById(R.id.car_in_map_map);
		// The map view receives the saved state before initMap asks it for its map.
		mapView.onCreate(savedInstanceState);
		initMap();
	}

	private void initMap() {
		aMap = mapView.getMap();
		// Rotation and tilt gestures are turned off, so the map stays flat.
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setTiltGesturesEnabled(false);
		aMap.setInfoWindowAdapter(this);
		LatLng mLatLng = new LatLng(mCar.lat, mCar.lon);
		// 以车辆为中心，缩放级别14
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 14, 0, 0)));
		// The anchor 0.5, 0.5 puts the centre of the pin image on the car's point.
		Marker mPoi = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.position(mLatLng).title(mCar.position)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
		mPoi.showInfoWindow();
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Both info-window callbacks return the same custom view.
		return getInfoWindow(marker);
	}

	/**
	 * 信息窗只显示车辆地址，不显示城市
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.marker_location, null);
		((TextView) infoWindow.findViewById(R.id.marker_location_street)).setText(mCar.position);
		infoWindow.findViewById(R.id.marker_location_city).setVisibility(View.GONE);
		infoWindow.setBackgroundColor(Color.TRANSPARENT);
		return infoWindow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.car_in_map_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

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

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
