/*
 * Lets the user pick a place on an AMap map and either returns it to the caller or sends it to the
 * server as the current car's handover location. Each finished camera move stores the map centre
 * in mlocation and starts a reverse-geocode lookup. onRegeocodeSearched then fills in the city and
 * address and starts a nearby POI search. onPoiSearched builds the list of places. Typing an
 * address instead runs a forward geocode that moves the camera and restarts the same chain.
 * Tapping a row either finishes with result 8192 carrying the place, or POSTs it through Volley;
 * on success, mHandler copies mlocation into mApp.mCar_current and finishes.
 */
package cn.dalrinex;

import adapter.AdapterPlace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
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
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.LOCATION;
import entity.PLACE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.AMapUtil;
import tools.UtilsTools;

public class OwnerCarPlaceActivity extends Activity implements LocationSource,
		AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener,
		View.OnClickListener, AMap.OnCameraChangeListener,
		PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private EditText ET_poi;
	/**
	 * Working location shared by the callbacks: initGeoSearch writes lat/lon, onRegeocodeSearched
	 * writes province, cityid, city and address, and onItemClick overwrites address and
	 * coordinates. API_car_position and mHandler read it.
	 */
	private LOCATION mlocation;

	private MapView mapView;
	private UiSettings mUiSettings;
	private AMap aMap;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy aMapManager;

	private boolean isFirstLoc = false;
	private GeocodeSearch geocoderSearch;
	private String mapcenterCity;
	private Marker geoMarker;

	private ListView mListView;
	/**
	 * mPlacelist and mPointlist are filled in step by initListView, so index i of one matches
	 * index i of the other; onItemClick depends on this.
	 */
	private ArrayList<PLACE> mPlacelist;
	private ArrayList<LatLonPoint> mPointlist;// 列表各项的坐标
	private AdapterPlace mAdapter;

	private PoiResult poiResult;
	private PoiSearch.Query query;
	private PoiSearch poiSearch;
	/**
	 * Page size for the POI query, so one page returns at most 20 items.
	 */
	private final static int maxItems = 20;

	private RequestQueue mQueue;
	private APP mApp;
	/**
	 * Set from the "forSearch" intent extra; onItemClick uses it to choose between returning the
	 * place and calling the server.
	 */
	private boolean isForSearch = false;

	/**
	 * Created on the activity's thread, so handleMessage runs there and may show dialogs and
	 * finish the activity; message 7 is posted by API_car_position once the server accepts the new
	 * place.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 7:
				// 设置当前交车地点成功！
				UtilsTools.MsgBox(mContext, "设置交车地点成功");
				// 并且，要更新当前的交车地点数据！
				mApp.mCar_current.position = mlocation.address;
				mApp.mCar_current.lon = mlocation.lon;
				mApp.mCar_current.lat = mlocation.lat;
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_owner_car_place);
		mApp = (APP) this.getApplication();
		// One Volley queue per activity instance, used only by API_car_position.
		mQueue = Volley.newRequestQueue(mContext);

		mapView = (MapView) findViewById(R.id.map_place);
		// The MapView must receive onCreate with the saved state before initMap calls getMap; the
		// other lifecycle methods below forward to it as well.
		mapView.onCreate(savedInstanceState);

		ET_poi = (EditText) findViewById(R.id.owner_car_place_edittext);
		mListView = (ListView) findViewById(R.id.owner_car_place_list);

		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);

		findViewById(R.id.owner_car_place_back).setOnClickListener(this);
		findViewById(R.id.owner_car_place_search).setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		ET_poi.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Triggers on the IME send action or on an Enter key event; event is checked for
				// null because editor actions can arrive without a KeyEvent.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// 按输入的地址进行搜索
					doSearchQuery();
					return true;
				}
				return false;
			}
		});

		// 初始化变量
		mlocation = new LOCATION();
		// 其他的初始化操作
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		initMap();

		isForSearch = getIntent().getBooleanExtra("forSearch", false);
	}

	/**
	 * 初始化地图 Initialize the map
	 */
	private void initMap() {
		// The map, its UI settings and geoMarker are set up only on the first call; geoMarker is
		// later moved by onGeocodeSearched.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();

			geoMarker = aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.defaultMarker(30.0f)));
		}
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.mylocation));// 用一个单独的图标Icon来显示我的位置点

		// 设置小蓝点的背景颜色
		myLocationStyle.radiusFillColor(getResources().getColor(
				R.color.main_little));
		// 设置小蓝点的边框颜色
		myLocationStyle.strokeColor(Color.TRANSPARENT);

		aMap.setMyLocationStyle(myLocationStyle);

		mUiSettings.setCompassEnabled(false);
		mUiSettings.setScaleControlsEnabled(false);
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setZoomControlsEnabled(false);

		aMap.setOnCameraChangeListener(this);

		// 如果是修改过的地点，需要挪动地图中心点到该处
		if (mApp.mCar_current.lat > 0.01) {
			// Require Reverse-Geocode Search
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
					mApp.mCar_current.lat, mApp.mCar_current.lon), 200,
					GeocodeSearch.AMAP);
			// Radius of 200 m; the result arrives in onRegeocodeSearched, which fills mlocation's
			// address fields and starts the POI search.
			geocoderSearch.getFromLocationAsyn(query);
			LatLng mLatLng = new LatLng(mApp.mCar_current.lat,
					mApp.mCar_current.lon);
			aMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(mLatLng, 15, 0, 0)));

			// 绘制一个大头针
			aMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.position(mLatLng)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));

		} else {
			// 设置缩放级别
			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			// 设置定位监听
			aMap.setLocationSource(this);
			// 显示定位层并可触发定位
			aMap.setMyLocationEnabled(true);
		}
	}

	private void initPOI() {
		LatLonPoint lp = new LatLonPoint(mlocation.lat, mlocation.lon);
		// Category names separated by '|'; with an empty keyword, the query matches places of
		// these types within mlocation.city.
		String searchType = "地铁站|车站|电影院|酒店|银行|小区";
		query = new PoiSearch.Query("", searchType, mlocation.city);
		query.setPageSize(maxItems);
		query.setPageNum(0);// 设置查第一页

		poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		// The search is limited to a 500 m circle around the stored map centre; results arrive in
		// onPoiSearched.
		poiSearch.setBound(new PoiSearch.SearchBound(lp, 500, true));
		poiSearch.searchPOIAsyn();
	}

	/**
	 * Called for every finished camera move and after a typed-address search; the coordinates are
	 * stored here, and the address fields follow when the lookup returns.
	 */
	private void initGeoSearch(CameraPosition cameraPosition) {
		// The coordinates are stored before the async lookup returns; each list row keeps the
		// coordinates it was built with.
		mlocation.lon = cameraPosition.target.longitude;
		mlocation.lat = cameraPosition.target.latitude;

		// Require Reverse-Geocode Search
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
				cameraPosition.target.latitude,
				cameraPosition.target.longitude), 500, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	private void initListView(List<PoiItem> poiItems) {
		int count = poiItems.size();
		// Caps the rows at 50; with a page size of 20, a full page gives 20 POI rows, plus one
		// address row, for 21 in all.
		if (count > 50) {
			count = 50;
		}

		// Both lists and the adapter are rebuilt on each call, so any previous selection is
		// dropped.
		mPlacelist = new ArrayList<PLACE>();
		mPointlist = new ArrayList<LatLonPoint>();
		// 添加当前地址
		if (mlocation.address.length() > 1) {
			mPlacelist.add(new PLACE("位置", mlocation.address));
			mPointlist.add(new LatLonPoint(mlocation.lat, mlocation.lon));
		}

		// 添加周围查询到的POI地址
		for (int i = 0; i < count; i++) {
			PLACE place = new PLACE(poiItems.get(i).getTitle(), poiItems
					.get(i).getSnippet());
			mPlacelist.add(place);
			mPointlist.add(poiItems.get(i).getLatLonPoint());
		}

		mAdapter = new AdapterPlace(mPlacelist, mContext);
		mListView.setAdapter(mAdapter);
	}

	private void API_car_position() {
		// POST to the car position endpoint; the form fields are supplied by getParams below.
		String url = SysConfig.APIhost + "/car/position";

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);

						// Success is detected by the substring "succ" anywhere in the raw body.
						// Any other body is parsed as JSON and its "errormsg" is shown; a parse
						// failure is only printed.
						if (response.contains("succ")) {
							mHandler.obtainMessage(7).sendToTarget();
						} else {
							try {
								JSONObject json = new JSONObject(response);

								// 获取api返回的错误信息
								String error = json.getString("errormsg");
								UtilsTools.MsgBox(mContext, error);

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
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cid", mApp.mCar_current.cid);
				// Doubles become form strings by concatenation with an empty string.
				map.put("long", mlocation.lon + "");
				map.put("lat", mlocation.lat + "");
				map.put("position", mlocation.address);
				map.put("province", mlocation.province);
				map.put("city", mlocation.city);
				map.put("cityid", mlocation.cityid);

				return map;
			}
		};

		mQueue.add(stringRequest);
	}

	/**
	 * 按输入的地址进行地理编码搜索
	 */
	private void doSearchQuery() {
		// The trimmed input is geocoded within mApp.PickedCityCode; the result arrives in
		// onGeocodeSearched.
		GeocodeQuery query = new GeocodeQuery(ET_poi.getText().toString()
				.trim(), mApp.PickedCityCode);
		geocoderSearch.getFromLocationNameAsyn(query);
	}

	/**
	 * 定位结果回调
	 * 
	 * @param amapLocation
	 *            位置信息
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// mListener is null after deactivate, so location fixes that arrive after that are
		// dropped.
		if (mListener != null) {
			// 已有交车地点时，将地图移回该处
			if (amapLocation.getLatitude() > 0.01 && isFirstLoc) {
				if (mApp.mCar_current.lat > 0.01
						|| mApp.mCar_current.lon > 0.01) {
					aMap.animateCamera(CameraUpdateFactory
							.changeLatLng(new LatLng(mApp.mCar_current.lat,
									mApp.mCar_current.lon)), 500, null);
				}
			}

			// Passing the fix to the map's listener is what draws the my-location marker.
			mListener.onLocationChanged(amapLocation);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/* Gaode API */
	/**
	 * 激活定位
	 * 
	 * @param listener
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The map calls this when the location layer is enabled. Network positioning is requested
		// every 3000 ms or 10 m, and the manager is created only once while it is non-null.
		mListener = listener;
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			// 网络定位，间隔3000毫秒、10米
			aMapManager.requestLocationUpdates(
					LocationProviderProxy.AMapNetwork, 3000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Stops updates and clears the manager, so a later activate creates a new one.
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destory();
		}
		aMapManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * 地址转换地理坐标 回调
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// A code of 0 means success; other codes produce no message here.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				// Only the first geocode match is used, both to move the camera to zoom 15 and to
				// place geoMarker.
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				aMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(AMapUtil.convertToLatLng(address
								.getLatLonPoint()), 15));
				geoMarker.setPosition(AMapUtil.convertToLatLng(address
						.getLatLonPoint()));

				// The reverse lookup runs 500 ms later on whatever the camera target is then,
				// rather than directly on the matched point.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						initGeoSearch(aMap.getCameraPosition());
					}
				}, 500);
			} else {
				UtilsTools.MsgBox(mContext, "暂无搜索结果");
			}
		}
	}

	/**
	 * 地理坐标转换地址 回调
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				mlocation.province = result.getRegeocodeAddress().getProvince();
				mlocation.cityid = result.getRegeocodeAddress().getCityCode();
				mlocation.city = result.getRegeocodeAddress().getCity();
				// When the result has an empty city, the province name is used, so the POI query
				// and the API still receive a city value.
				if (mlocation.city.length() < 1) {
					mlocation.city = mlocation.province;
				}
				// The formatted address gets the suffix "附近" (nearby); after this the POI search
				// starts around the stored centre.
				mlocation.address = result.getRegeocodeAddress()
						.getFormatAddress()
						+ "附近";

				// 得到地址后，再搜索周边POI
				initPOI();
			} else {
				Toast.makeText(mContext, "no result", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 在地图移动过程时发生回掉
	 */
	@Override
	public void onCameraChange(CameraPosition position) {

	}

	/**
	 * 在地图移动结束以后发生的回调
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Every completed pan or zoom starts a new reverse lookup, so the place list refreshes
		// after each movement.
		initGeoSearch(position);
	}

	/**
	 * POI详细信息查询回调方法
	 */
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail item, int rCode) {

	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Code 0 means success and 27 means a network error; any other code shows nothing.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				poiResult = result;
				List<PoiItem> poiItems = poiResult.getPois(); // 取得第一页的poiitem数据，页数从数字0开始
				// An empty POI page leaves the current list unchanged.
				if (poiItems != null && poiItems.size() > 0) {
					initListView(poiItems);
				}
			} else {
				UtilsTools.MsgBox(mContext, "对不起，没有搜索到相关数据！");
			}
		} else if (rCode == 27) {
			UtilsTools.MsgBox(mContext, "网络错误");
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.owner_car_place_back:
			finish();
			break;

		case R.id.owner_car_place_search:
			doSearchQuery();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 在listview上选择了某项后，设置当前地点
		mlocation.address = mPlacelist.get(position).getmPalce();
		mlocation.lat = mPointlist.get(position).getLatitude();
		mlocation.lon = mPointlist.get(position).getLongitude();
		mAdapter.setSelectItem(position);
		// Invalidating the data set makes the list redraw the selection highlight.
		mAdapter.notifyDataSetInvalidated();

		// 如果目的是为了搜索的话，点击后直接回传数据即可！
		if (isForSearch) {
			// 把选中的地点回传给调用方
			Intent intent = new Intent(mContext, SearchActivity.class);
			intent.putExtra("address", mlocation.address);
			intent.putExtra("lat", mlocation.lat);
			intent.putExtra("lon", mlocation.lon);
			// Result code 8192 carries the address, lat and lon extras back to the caller.
			setResult(8192, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		} else {
			// 交车地点没有变化的话，则只返回结果
			if (mApp.mCar_current.position.equals(mlocation.address)) {
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else {
				// 然后，调用API接口设置交车地点
				API_car_position();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each lifecycle callback from here on is forwarded to the MapView, which needs them to
		// manage its rendering and resources.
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

	/**
	 * Back closes the activity with the same slide animation used on the other exit paths, without
	 * setting a result.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
