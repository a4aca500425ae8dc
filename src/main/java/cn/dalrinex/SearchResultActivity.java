/*
 * Shows car search results as a pull-to-refresh list and, after a toggle, as map pins, both drawn
 * from mSearchCarList. onCreate gives the MapView its saved state, then initActivity reads the
 * "param" query extra and optional lat/lon center and sends the first /car/search request, and
 * initMap sets up the map and its location layer. Refresh and load-more responses replace or
 * extend mSearchCarList and push it into the adapter. Switching to the map rebuilds the pins from
 * that list, and tapping a pin fetches /car/info to fill its info window. Location fixes are
 * written into the app-wide mApp.mLocation, which the map uses as a fallback center.
 */
package cn.dalrinex;

import adapter.AdapterCarMain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;

import java.util.ArrayList;

import opt.APPTools;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UtilsTools;

/**
 * The activity is itself the map's location source, marker, info-window and map-click handler, and
 * the list and button click handler, so all of those callbacks share the fields below.
 */
public class SearchResultActivity extends Activity implements LocationSource, 
				AMapLocationListener, AMap.OnMarkerClickListener,
				AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
				View.OnClickListener, AdapterView.OnItemClickListener, AMap.OnMapClickListener
{
	private MapView mapView;
	private Context mContext;
	private AMap aMap;
	private UiSettings mUiSettings;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy aMapManager;
	private String TAG = "dalrinex";
	private CustomProgressDialog progressDialog = null;// 进度对话框
	private RequestQueue mQueue;
	/**
	 * Set to true through myHandler on the first accepted fix. After that, onLocationChanged stops
	 * sending message 768.
	 */
	private boolean isLocated = false;// 标记位置是否已经定位到

	private PullToRefreshListView mListView;
	private LinearLayout ll_list, ll_map;
	private ImageView img_switch;
	/**
	 * Static, so the page number is shared by every instance of this screen. Opening the screen
	 * and pull-down reset it to 1 and each pull-up adds 1 before the request is sent.
	 */
	private static int mPage=1;// 分页
	private AdapterCarMain mAdapter;// 列表汽车信息
	private Marker mCarMarker;
	/** A car's info window that render filled from the server; the map shows it again in place of a new one. */
	private View mInfoWindow;
	
	/**
	 * mType switches between these two values in onClick. initActivity starts it at flag_list,
	 * matching the visible list layout.
	 */
	private static int flag_map = 1;
	private static int flag_list = 2;
	private int mType;
	
	private ArrayList<CARINFO> mSearchCarList = new ArrayList<CARINFO>();
	/**
	 * Read from the intent with a default of 0. onClick uses them as the map center only when both
	 * are greater than 1, so a missing extra falls back to the app's stored location.
	 */
	private double lat, lon;//地图中心点
	
	/**
	 * The raw query string placed after "/car/search?". The refresh and load-more requests append
	 * "&page=" to it, while the first request sends it alone.
	 */
	private String param;//接口附加参数
	private APP mApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive the saved state before initMap calls getMap. The other
		// lifecycle calls are forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
		mapView.onCreate(savedInstanceState);
		mContext = this;
		initActivity();
		initMap();
	}

	private void initActivity() {
		mApp = (APP)getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		param = getIntent().getStringExtra("param");
		
		ll_list = (LinearLayout) findViewById(R.id.search_result_list_view);
		ll_map = (LinearLayout) findViewById(R.id.search_result_map_view);
		img_switch = (ImageView) findViewById(R.id.search_result_switch);
		mListView = (PullToRefreshListView) findViewById(R.id.search_result_list);
		// BOTH enables pull-down refresh and pull-up loading. A page with fewer than 15 results
		// later narrows this to PULL_FROM_START, which turns off pull-up.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (false, true) arguments select only the bottom loading layout, so these labels apply
		// to pull-up loading.
		mListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载");
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				// 下拉刷新
				mPage = 1;
				API_car_search_refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
				// 上拉加载更多
				mPage++;
				API_car_search_more();
			}
		});
		mListView.setOnItemClickListener(this);
		// Keeps the list still while a request is pending, so rows are not tapped while
		// mSearchCarList is being swapped.
		mListView.setScrollingWhileRefreshingEnabled(false);

		mType = flag_list;

		findViewById(R.id.search_result_back).setOnClickListener(this);
		findViewById(R.id.search_result_switch).setOnClickListener(this);
		ll_list.setVisibility(View.VISIBLE);
		ll_map.setVisibility(View.INVISIBLE);
		img_switch.setImageResource(R.drawable.map_03);

		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);
		
		initData();
	}

	private void initData()
	{//初始化list
		mPage = 1;
		// This dialog is dismissed only by the callbacks of the first search request.
		startProgressDialog();
		API_car_search();
	}
	
	//初始化list列表
	private void initListView() 
	{
		// Binds a new adapter to the current list object. It is needed after the first load
		// because that response assigns a new ArrayList to mSearchCarList.
		mAdapter= new AdapterCarMain(mSearchCarList, mContext);
		mListView.setAdapter(mAdapter);
	}
	
	//根据不同条件更新列表
	private void updateList()
	{
		// Refresh also assigns a new list object, so the existing adapter is handed the new
		// reference. An adapter is created here if none exists yet, for example when the first
		// search returned no results and a later refresh did.
		if(mAdapter!= null)
			mAdapter.setDataList(mSearchCarList);
		else
		{
			mAdapter= new AdapterCarMain(mSearchCarList, mContext);
			mListView.setAdapter(mAdapter);
		}
	}
	
	private void initMap() {
		// The map and its UI settings are fetched once; later calls only reapply the style and
		// listeners.
		if (aMap== null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
		}

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.mylocation));
		myLocationStyle.radiusFillColor(
				getResources().getColor(R.color.main_little));
		myLocationStyle.strokeColor(Color.TRANSPARENT);

		aMap.setMyLocationStyle(myLocationStyle);
		mUiSettings.setScaleControlsEnabled(false);
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(false);
		
		// Setting this as the location source and then enabling the location layer makes the map
		// call activate(), which starts location updates.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层，并可触发定位，false表示隐藏定位层，并不可触发定位
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		// Only the zoom is set here. The center is moved each time the map view is shown in
		// onClick.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
	}

	/**
	 * Each marker's title is its index in mSearchCarList as a string. render and onInfoWindowClick
	 * parse that title back into an index. The map is cleared and the markers added again every
	 * time the map view is shown, so they follow the list.
	 */
	private void initCarMarker() 
	{
		if(mSearchCarList!= null)
		{
			MarkerOptions cMarkerOptions;
			int count= mSearchCarList.size();
			Log.i(TAG,"mSearchCarList.size = "+count);
			for (int i=0; i<count; i++) 
			{
				cMarkerOptions= new MarkerOptions();
				cMarkerOptions.anchor(0.5f, 0.5f);// 设置锚点
				cMarkerOptions.position(new LatLng(mSearchCarList.get(i).lat, mSearchCarList.get(i).lon)).title(""+i); 
				cMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
				aMap.addMarker(cMarkerOptions);
			}
		}
	}
	
	private void API_car_search()
	{
		// With no param, or one of a single character, no request is sent.
		if(param== null||param.length()<=1)
			return ;
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/car/search?"+param,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						stopProgressDialog();
						// Replaces the list object rather than filling it. initListView then binds
						// an adapter to this new object.
						mSearchCarList = APPTools.getUsableCarInfoListComplex(response);
						if(mSearchCarList.size()>0){
							initListView();
							// Fewer than 15 results is treated as the last page. For example, 12
							// results switch the list to pull-down only, so pull-up sends nothing
							// more.
							if(mSearchCarList.size()<15)
								mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						else
							UtilsTools.MsgBox(mContext, "暂无搜索结果");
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
	
	private void API_car_search_refresh()
	{//刷新列表
		// After a pull-down, mPage is 1 here, so this always asks for the first page.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/car/search?"+param+"&page="+mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if(mSearchCarList!= null)
							mSearchCarList.clear();
						// Ends the pull indicator before parsing, so it stops whether or not the
						// response has cars.
						mListView.onRefreshComplete();
						mSearchCarList = APPTools.getUsableCarInfoListComplex(response);
						if(mSearchCarList.size()>0)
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

	private void API_car_search_more()
	{//加载更多
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/car/search?"+param+"&page="+mPage,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mListView.onRefreshComplete();
						// Parsed into a separate list and appended, so existing rows keep their
						// indexes. For example, 15 rows plus 7 new ones take indexes 15 to 21, and
						// since 7 < 15, pull-up is turned off.
						ArrayList<CARINFO> tCarList= APPTools.getUsableCarInfoListComplex(response);
						if(tCarList.size()>0)
						{
							mListView.onRefreshComplete();
							if(tCarList.size()<15)
								mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							mSearchCarList.addAll(tCarList);
							updateList();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
						mListView.onRefreshComplete();
						// Undoes the increment made before the request, so the next pull-up asks
						// for the same page again. For example, if page 3 fails, mPage returns to
						// 2 and the next pull-up requests 3 again.
						mPage--;
					}
				});
		mQueue.add(stringRequest);
	}
	
	@Override
	public void onLocationChanged(AMapLocation aLocation) 
	{// 当位置发生变化时回调该函数
		// mListener is null after deactivate, so fixes arriving afterwards are ignored.
		if (mListener != null) 
		{
			// 更新当前位置，首次定位时设置标记位
//    onLocationChanged接口 本身是每隔一段时间调用一次的，间隔时间可以在aMapManager.requestLocationUpdates中设置
			if( Math.abs((aLocation.getLatitude()- 0.01)) > 0)
			{
				// Stored in the application object, where onClick reads it as the map-center
				// fallback.
				mApp.mLocation.lon = aLocation.getLongitude();
				mApp.mLocation.lat= aLocation.getLatitude();
				if(!isLocated)
				{
					Message msg = new Message();
					msg.what = 768;
					// handleMessage is called directly on the current thread rather than posted,
					// so isLocated is already true when this returns.
					myHandler.handleMessage(msg);					
				}
			}				
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) 
	{// 位置变化监听
		mListener = listener;
		if (aMapManager == null) 
		{
			aMapManager = LocationManagerProxy.getInstance(this);
			// 参数依次为：定位provider、时间间隔(毫秒)、距离间隔(米)、定位监听者
			aMapManager.requestLocationUpdates("lbs",
					3000, 10, this);
		}
	}

	@Override
	public void deactivate() 
	{// 取消定位监听
		mListener = null;
		if (aMapManager != null) 
		{
			aMapManager.removeUpdates(this);
			aMapManager.destory();
		}
		// Cleared so the next activate creates a fresh proxy and requests updates again.
		aMapManager = null;
	}

	@Override
	public void onMapClick(LatLng latLng) 
	{//点击地图时，隐藏显示的确定框
		// Only the last tapped marker is tracked, so only that marker is reset to the normal pin.
		if(mCarMarker!= null)
		{
			mCarMarker.hideInfoWindow();
			mCarMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
		}
	}

	/**
	 * Required by the listener interface. Only the AMapLocation overload above handles fixes.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public View getInfoContents(Marker marker) 
	{// InfoWindowAdapter接口,infoWinodw内容
		// Inflates a new marker layout on every call and fills it through render.
		View infoContent = getLayoutInflater().inflate(R.layout.marker, null);
		render(marker, infoContent, false);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) 
	{// InfoWindowAdapter接口
		// Returning the cached view stops a loop. render calls showInfoWindow once its data
		// arrives, which calls this method again; without the cache that would inflate a new view
		// and send another request each time.
		if (mInfoWindow != null && mInfoWindow.getTag() == marker)
			return mInfoWindow;
		View infoWindow = getLayoutInflater().inflate(R.layout.marker, null);
		// Clears the layout background so only the marker layout's own content is drawn.
		infoWindow.setBackgroundColor(Color.TRANSPARENT);
		render(marker, infoWindow, false);
		return infoWindow;
	}

	/**
	 * Fills the info window asynchronously. The view is returned empty, and its text fields are
	 * set only after the /car/info response for the marker's car arrives; the map draws a window
	 * when it is shown, so the filled one is then shown again.
	 */
	public void render(final Marker marker, final View view, final boolean isLocationWindow) //infoWindow内容
	{
		// The title is the pin's index from initCarMarker. It matches mSearchCarList only while
		// the list is unchanged since the map view was last shown.
		String cId= mSearchCarList.get(Integer.valueOf(marker.getTitle())).cid;
		final long distance= mSearchCarList.get(Integer.valueOf(marker.getTitle())).distance;
        StringRequest request = new StringRequest(SysConfig.APIhost + "/car/info?cid="+cId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        CARINFO car = APPTools.getCarInfo(response);
                        if(car!= null)
                        {
        					String brand_category= car.brand+car.category;
        					String gearbox= APPTools.getGearboxByIndex(car.gearbox);
        			        
        			        ((TextView)view.findViewById(R.id.marker_brand)).setText(brand_category);
        					((TextView)view.findViewById(R.id.marker_type)).setText(gearbox);
        					((TextView)view.findViewById(R.id.marker_how)).setText("自助取车");
        					
        					String strDistance =  String.valueOf(distance);
        					// Fewer than three digits, meaning 0 to 99, is shown as within 100 m.
        					// Otherwise the value is shown in kilometres with one truncated
        					// decimal: 2350 becomes "2.3 km" and 150 becomes "0.1 km".
        					if(strDistance.length()<=2)
        						((TextView)view.findViewById(R.id.marker_dis)).setText("100米内");
        					else{
        						String dis=  distance/1000 + "."+((distance%1000)/100);
        						((TextView)view.findViewById(R.id.marker_dis)).setText(dis+" km");
        						}
        					((TextView)view.findViewById(R.id.marker_price)).setText(car.price+"");

        					ImageView markerImg= (ImageView)view.findViewById(R.id.marker_img);
        					ImageView markerTag= (ImageView)view.findViewById(R.id.marker_tag);
        		            ImageLoaderUtil.loadImage(car.img_cover, markerImg);
        		            // The tag image is shown only when the tags string is longer than one
        		            // character. Otherwise the tag view keeps its layout visibility.
        		            if(car.tags!= null&& car.tags.length()>1)
        		            {
        		            	markerTag.setVisibility(View.VISIBLE);
        		            	ImageLoaderUtil.loadImage(car.tags, markerTag);
        		            }
        		            // The tag lets getInfoWindow recognise this filled view as belonging
        		            // to this marker.
        		            view.setTag(marker);
        		            mInfoWindow = view;
        		            // The window is shown again only if this marker is still the selected
        		            // one, so a late response for a deselected pin does not pop up.
        		            if(marker == mCarMarker)
        		            	marker.showInfoWindow();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        mQueue.add(request);
	}

	@Override
	public void onInfoWindowClick(Marker marker) 
	{//点击Maker提示，跳转到详情页
		// The pin title is mapped back to a list index to get the car id for the detail screen.
		Intent mIntent = new Intent(mContext,CarDetailNewActivity.class);
		mIntent.putExtra("cid", mSearchCarList.get(Integer.valueOf(marker.getTitle())).cid);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public boolean onMarkerClick(Marker marker) 
	{// 点击Marker按钮时的事件
		// The previous selection goes back to the normal pin and its window is hidden before the
		// new marker is highlighted.
		if(mCarMarker!= null)
		{
			mCarMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
			mCarMarker.hideInfoWindow();
		}
		marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_act));
		marker.showInfoWindow();
		mCarMarker= marker;
		// Returning true tells the map the click is handled, so its default marker handling is
		// skipped.
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_result_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;

		case R.id.search_result_switch:
			if (mType == flag_map) {
				mType = flag_list;
				ll_list.setVisibility(View.VISIBLE);
				ll_map.setVisibility(View.INVISIBLE);
				img_switch.setImageResource(R.drawable.map_03);
			} else {
				mType = flag_map;
				ll_list.setVisibility(View.INVISIBLE);
				ll_map.setVisibility(View.VISIBLE);
				img_switch.setImageResource(R.drawable.list);
				if(this.lat> 1&& this.lon>1)
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lon)));
				else
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(mApp.mLocation.lat, mApp.mLocation.lon)));
				// All markers are cleared and rebuilt from the current list, so pins and title
				// indexes follow any paging done while the list was shown.
				aMap.clear();
				initCarMarker();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{//跳转到汽车详情页面
		Intent mIntent = new Intent(mContext, CarDetailNewActivity.class);
		
		// Uses id rather than position, because the pull-to-refresh list adds a header row that
		// shifts position by one. This indexes mSearchCarList correctly only if the adapter's item
		// id equals the row's data index.
		int pos= (int)id;
		mIntent.putExtra("cid",mSearchCarList.get(pos).cid);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mapView.onDestroy();
	}
	
	/**
	 * Created lazily. stopProgressDialog sets the field to null, so each start after a stop builds
	 * a new dialog.
	 */
	private void startProgressDialog() 
	{
		if (progressDialog == null) 
		{
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();
	}
	
	private void stopProgressDialog() 
	{
		if (progressDialog != null) 
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Created on the thread that builds the activity. Only message 768 is acted on, and it sets
	 * isLocated.
	 */
	public Handler myHandler = new Handler() 
	{
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case 768:// 已定位到当前位置
				isLocated = true;
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
}
