/*
 * Shows one rental car's details, loaded from the server by the "cid" extra, and lets the user
 * favorite it, share it, check availability, rent it or place an order. Each onResume calls
 * initData, which shows a progress dialog and sends the car-info request. A successful parse
 * stores the car in mCarDetail and on the application object, then initView fills the image pager,
 * the week strip and the text fields. Click handlers, the favorite requests and the calendar
 * dialog all read mCarDetail, so they assume a load has completed. The calendar dialog's month
 * builders share the cursor field index and must run in order.
 */
package cn.dalrinex;

import adapter.AdapterCalenderGridView;
import adapter.AdapterCarEvaluate;
import adapter.AdapterViewPager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;
import entity.CalenderItem;
import entity.EVALUATE;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CalendarUtil;
import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.SinaTools;
import tools.UtilsTools;
import tools.WXTools;

import view.CalenderItemView;
import view.MyGridView;

public class CarDetailNewActivity extends Activity implements OnClickListener,
		OnPageChangeListener {
	private String TAG = "dalrinex";
	private APP mApp;
	private Context mContext;
	private RequestQueue mQueue;
	/**
	 * Car id from the launching intent; sent as the cid query parameter of the car-info request.
	 */
	private String mCid;
	private ViewPager mViewPager;
	private TextView mBtn_rent, mBtn_call;
	private LinearLayout carDetailMeiTuanLayout, carDeatilDotLayout,
			gv_calender;
	/**
	 * Parsed car record; null until the first successful car-info response, and replaced on every
	 * reload from onResume.
	 */
	private CARINFO mCarDetail;
	/**
	 * When true, onCreate swaps the normal bottom bar for the pay bar, whose button posts an
	 * order.
	 */
	private boolean for_pay = false;
	private int mType;
	/**
	 * Only payload of the order request; taken from the launching intent and may be null if the
	 * extra is absent.
	 */
	private String broadcast_id;
	private CustomProgressDialog progressDialog = null;
	private TextView car_title, car_place, car_lic, car_gearbox, car_mile,
			car_oil, car_year, car_cap, car_desc, car_price, car_price_hour,
			car_eva_count, car_more, car_eva_more;
	private ImageView owner_img, car_gearbox_img, car_fav;
	private TextView owner_name;
	private ListView car_eva_1, car_eva_2;
	private IWXAPI api;
	private IWeiboShareAPI sinaApi;
	/**
	 * Holds whichever share or calendar dialog was opened last; its click handlers dismiss this
	 * field.
	 */
	private Dialog dialog;

	/**
	 * A message whose what is 9 sets the favorite flag to "1" and one whose what is 17 sets it to
	 * "0"; neither case changes the star icon, which the favorite request callbacks update
	 * themselves.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 9:
				mCarDetail.favorite = "1";
				break;
			case 17:
				mCarDetail.favorite = "0";
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Only caches views and wires click listeners; no data is loaded here because onResume calls
	 * initData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_detail_new);
		mContext = this;
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		mCid = getIntent().getStringExtra("cid");
		for_pay = getIntent().getBooleanExtra("for_pay", false);
		broadcast_id = getIntent().getStringExtra("broadcast_id");

		carDeatilDotLayout = (LinearLayout) findViewById(R.id.carDeatilDotLayout);
		mViewPager = (ViewPager) findViewById(R.id.carDetailViewPager);
		mViewPager.setOnPageChangeListener(this);
		gv_calender = (LinearLayout) findViewById(R.id.car_new_detail_calender);
		car_fav = (ImageView) findViewById(R.id.carDeatilFav);
		car_fav.setOnClickListener(this);
		car_title = (TextView) findViewById(R.id.car_new_de_title);
		car_place = (TextView) findViewById(R.id.car_new_detail_place);

		// 车源
		owner_img = (ImageView) findViewById(R.id.car_new_de_owner_img);
		car_gearbox_img = (ImageView) findViewById(R.id.car_new_de_gearbox_img);
		owner_name = (TextView) findViewById(R.id.car_new_de_owner_tv);
		car_lic = (TextView) findViewById(R.id.car_new_de_lic);
		car_gearbox = (TextView) findViewById(R.id.car_new_de_gearbox);
		car_mile = (TextView) findViewById(R.id.car_new_de_miles);
		car_oil = (TextView) findViewById(R.id.car_new_de_oil);
		car_year = (TextView) findViewById(R.id.car_new_de_year);
		car_cap = (TextView) findViewById(R.id.car_new_de_capcity);
		car_more = (TextView) findViewById(R.id.car_new_de_more);

		// 评论
		car_eva_count = (TextView) findViewById(R.id.car_new_de_eva);
		car_eva_1 = (ListView) findViewById(R.id.car_new_de_eva_1);
		car_eva_2 = (ListView) findViewById(R.id.car_new_de_eva_2);
		car_eva_more = (TextView) findViewById(R.id.car_new_de_eva_more);

		// 介绍
		car_desc = (TextView) findViewById(R.id.car_new_de_describe);

		// 价格
		car_price = (TextView) findViewById(R.id.car_new_de_price);
		car_price_hour = (TextView) findViewById(R.id.car_new_de_price_hour);

		findViewById(R.id.car_new_detail_place_layout).setOnClickListener(this);
		findViewById(R.id.car_new_de_rent).setOnClickListener(this);
		findViewById(R.id.car_new_detail_useable).setOnClickListener(this);
		findViewById(R.id.car_new_de_pay).setOnClickListener(this);
		findViewById(R.id.car_new_de_call).setOnClickListener(this);
		findViewById(R.id.car_new_de_back).setOnClickListener(this);
		findViewById(R.id.car_new_de_more).setOnClickListener(this);
		findViewById(R.id.car_new_de_eva_more).setOnClickListener(this);
		findViewById(R.id.car_new_de_share).setOnClickListener(this);
		car_eva_more.setOnClickListener(this);
		car_more.setOnClickListener(this);
		car_more.setOnClickListener(this);

		// Pay mode hides the normal bottom bar (INVISIBLE keeps its space) and shows the pay bar.
		if (for_pay) {
			findViewById(R.id.car_new_de_bottom).setVisibility(View.INVISIBLE);
			findViewById(R.id.car_new_de_bottom_forpay).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Runs on every onResume, so returning from another screen refetches the car and rebuilds all
	 * views.
	 */
	private void initData() {
		startProgressDialog();
		API_car_info();
	}

	/**
	 * The progress dialog is dismissed here on a successful parse, and in API_car_info on an error
	 * reply or network failure.
	 */
	private void initView() {
		stopProgressDialog();
		initViewpager();
		initWidget();
	}

	/**
	 * Fills every detail widget from mCarDetail; it must only run after a successful parse, since
	 * every field is read without a null check.
	 */
	private void initWidget() {
		if (mApp.isBroadcasting) {
			findViewById(R.id.car_new_de_rent).setEnabled(false);
		}
		// The icon is set only for "1"; for any other value the layout's default icon is left in
		// place.
		if (mCarDetail.favorite.equals("1")) {
			car_fav.setImageResource(R.drawable.new_favorite);
		}
		// The server timestamp is in seconds, so it is multiplied by 1000 for Date; the strip
		// starts on that day, not on the device's current date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mCarDetail.timeStamp * 1000l));
		gv_calender.removeAllViews();
		// Builds seven day cells, one per day from the timestamp onward, reading rentable_list[0]
		// to [6], so that array needs at least seven entries.
		for (int i = 0; i < 7; i++) {
			CalenderItem item = new CalenderItem();
			item.setState(mCarDetail.rentable_list[i]);
			item.setWeek(CalendarUtil.getChinaDayofWeek(cal
					.get(Calendar.DAY_OF_WEEK)));
			item.setDay(cal.get(Calendar.DAY_OF_MONTH) + "");
			CalenderItemView v = new CalenderItemView(mContext, item);
			gv_calender.addView(v);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		car_title.setText(mCarDetail.brand + " " + mCarDetail.category);
		car_place.setText(mCarDetail.position);
		// Loads the owner avatar at most 100x100 and rounds it; no error listener is given, so a
		// failed load leaves the default image.
		mQueue.add(new ImageRequest(mCarDetail.avator_big,
				new Listener<Bitmap>() {

					@Override
					public void onResponse(Bitmap bit) {
						owner_img.setImageBitmap(UtilsTools.toRoundBitmap(bit));
					}
				}, 100, 100, Bitmap.Config.ARGB_8888, null));
		owner_name.setText(" 车主： " + mCarDetail.name);
		// Masks the plate to its first two and last two characters, for example "AB12345" becomes
		// "AB****45"; a license shorter than two characters would throw.
		String lic = mCarDetail.license;
		car_lic.setText(lic.substring(0, 2) + "****"
				+ lic.substring(lic.length() - 2));
		if (mCarDetail.gearbox == 1) {// 手动
			car_gearbox.setText("手动档");
			car_gearbox_img.setImageResource(R.drawable.new_shoudong);
		} else {
			car_gearbox.setText("自动档");
			car_gearbox_img.setImageResource(R.drawable.new_zidong);
		}
		car_mile.setText(APPTools.getMilesByIndex(mContext, mCarDetail.miles));
		car_oil.setText(APPTools.getDischargeByIndex(mContext,
				mCarDetail.displacement));
		car_year.setText(mCarDetail.license_date + "年");
		car_cap.setText(mCarDetail.capacity + "人");

		// The count label is only set when the configuration yields at least one item; otherwise
		// the layout text stays.
		int configCount = APPTools.getConfigCount(mContext, mCarDetail.configuration);
		if (configCount > 0) {
			car_more.setText(configCount + "+ ");
		}

		car_eva_count.setText("评论 (" + mCarDetail.evaluation + ")");
		car_desc.setText("只支持本人取车，取车时记得带上您的身份证和驾驶证原件。"
				+ "\n\n" + mCarDetail.description);

		car_price.setText(mCarDetail.price + "");
		// The hourly rate is the daily price divided by 8 and rounded up, after truncating the
		// price to an int: 96 gives 12 元/小时, 100 gives 12 + 1 = 13.
		double price = Double.valueOf(mCarDetail.price);
		if ((int) price % 8 == 0) {
			car_price_hour.setText((int) price / 8 + " 元/小时");
		} else {
			car_price_hour.setText((int) price / 8 + 1 + " 元/小时");
		}

		// The evaluation count picks how many previews are shown: 0 shows none and hides nothing,
		// 1 fills the first list from eva_1, and 2 or more also fills the second from eva_2.
		if (mCarDetail.evaluation > 0) {
			findViewById(R.id.car_new_de_eva_more).setVisibility(View.VISIBLE);
			ArrayList<EVALUATE> list1 = new ArrayList<EVALUATE>();
			list1.add(mCarDetail.eva_1);
			car_eva_1.setAdapter(new AdapterCarEvaluate(list1, mContext));
			if (mCarDetail.evaluation > 1) {
				ArrayList<EVALUATE> list2 = new ArrayList<EVALUATE>();
				list2.add(mCarDetail.eva_2);
				car_eva_2.setAdapter(new AdapterCarEvaluate(list2, mContext));
			}
		}
	}

	/**
	 * Fetches the car record with the car id and current user id as query parameters. A parsed
	 * record is cached on the application object and drives initView; otherwise the server's
	 * errormsg, when present, is shown.
	 */
	private void API_car_info() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/info?cid=" + mCid + "&uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// getCarInfo returning null is the failure signal; the raw response is
						// then re-read only for its errormsg.
						mCarDetail = APPTools.getCarInfo(response);
						if (mCarDetail != null) {
							mApp.mCar_current = mCarDetail;
							initView();
						} else {// 失败
							JSONObject jo;
							try {
								jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Dismissed on the failure path too, so a bad reply never leaves the
							// spinner up.
							stopProgressDialog();
						}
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds one pager page and one indicator dot per non-empty img_big URL and clears old dots
	 * first, because each reload runs this again.
	 */
	private void initViewpager() {
		carDeatilDotLayout.removeAllViews();
		final ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < mCarDetail.img_big.length; i++) {
			// Captured as the position in img_big, not in the pages list, and passed with
			// image_original to the full-screen viewer.
			final int index = i;
			if (!TextUtils.isEmpty(mCarDetail.img_big[i])) {
				ImageView iv = new ImageView(mContext);
				try {
					ImageLoaderUtil.loadImage(mCarDetail.img_big[i], iv);
					iv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(mContext,
									ShowBigImgActivity.class).putExtra(
									"imgData", mCarDetail.image_original)
									.putExtra("index", index));
						}
					});
					views.add(iv);
				} catch (Exception e) {
				}
				// The dot is added even if the image setup above threw, since it sits outside the
				// try.
				ImageView dot = new ImageView(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						20, 30);
				layoutParams.setMargins(5, 0, 5, 10);
				dot.setLayoutParams(layoutParams);
				dot.setImageResource(R.drawable.no);
				carDeatilDotLayout.addView(dot);
			}
		}
		// The first dot is only highlighted when there are at least two, so a single image shows
		// no active dot.
		if (carDeatilDotLayout.getChildCount() > 1) {
			ImageView dot = (ImageView) carDeatilDotLayout.getChildAt(0);
			dot.setImageResource(R.drawable.dot);
		}
		mViewPager.setAdapter(new AdapterViewPager(views));
		mViewPager.setCurrentItem(0);
	}

	// 确认下单
	private void API_order_pay() {
		// Posts broadcast_id to create an order. A parsed order is stored on the application
		// object and the payment screen opens with request code 4097; otherwise the pay button is
		// re-enabled and the server's errormsg is shown.
		StringRequest request = new StringRequest(Method.POST, SysConfig.APIhost
				+ "/order/add", new Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i(TAG, "API_order_pay  response　" + response);
				// A null result from getOrderInfo marks failure; the errormsg lookup then throws
				// JSONException if that key is absent, which is caught and only logged.
				mApp.mOrder_current = APPTools.getOrderInfo(response);
				if (mApp.mOrder_current != null) {
					Intent mIntent = new Intent(mContext,
							RenterPaymentActivity.class);
					mIntent.putExtra("forPay", true);
					startActivityForResult(mIntent, 4097);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				} else {
					findViewById(R.id.car_new_de_pay).setEnabled(true);
					try {
						JSONObject jo = new JSONObject(response);
						String msg = jo.getString("errormsg");
						UtilsTools.MsgBox(mContext, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				UtilsTools.MsgBox(mContext, "网络错误");
				findViewById(R.id.car_new_de_pay).setEnabled(true);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("broadcast_id", broadcast_id);
				Log.i(TAG, broadcast_id);
				return map;
			}
		};
		mQueue.add(request);
	}

	/**
	 * Posts uid and cid to add the car to favorites; a reply containing "succ" anywhere sets the
	 * flag to "1" and the filled icon, anything else shows errormsg if present.
	 */
	private void API_user_favorite_add() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				SysConfig.APIhost + "/user/favoriteadd",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ")) {
							mCarDetail.favorite = "1";
							car_fav.setImageResource(R.drawable.new_favorite);

						} else {
							// 失败
							JSONObject jo;
							try {
								jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String strMsg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, strMsg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.toString());
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("cid", mCarDetail.cid);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Mirror of the add request: posts the same uid and cid, and a "succ" reply sets the flag to
	 * "0" and the empty icon.
	 */
	private void API_user_favorite_del() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				SysConfig.APIhost + "/user/favoritedel",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ")) {
							mCarDetail.favorite = "0";
							car_fav.setImageResource(R.drawable.new_favorite_no);
						} else {
							// 失败
							JSONObject jo;
							try {
								jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String strMsg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, strMsg);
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
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("cid", mCarDetail.cid);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * Filled by the share click just before the dialog opens, and read by the dialog's buttons
	 * afterward.
	 */
	private String shareUrl;
	private String shareContent;

	@Override
	public void onClick(View v) {
		Intent mIntent;
		switch (v.getId()) {
		case R.id.car_new_de_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.car_new_de_share:// 分享
			// The share link carries the car id and the user's invite code; the text embeds brand,
			// category and daily price.
			shareUrl = "http://carshare.example/apps/share?cid=" + mCarDetail.cid
					+ "&inv_code=" + mApp.mUser.code;
			shareContent = "太便宜！这里有一辆" + mCarDetail.brand
					+ mCarDetail.category + "，每天仅需" + mCarDetail.price
					+ "元。来约车，附近车辆随便选，最低30元/天，出租车辆还能赚钱，快来试试吧！";
			// Both share clients are created and registered on each share click, before the dialog
			// whose buttons use them.
			api = WXAPIFactory.createWXAPI(mContext, constants.SysConfig.wxAppId,
					true);
			api.registerApp(constants.SysConfig.wxAppId);
			sinaApi = WeiboShareSDK.createWeiboAPI(mContext,
					constants.SysConfig.sinaAppKey);
			showShareDialog(mContext);
			break;
		case R.id.car_new_de_rent:// 租车
			// Renting needs a logged-in user with a non-empty uid; verified renters (flag_renter
			// 1) go to the request screen, others to renter authentication, and guests to login.
			if (mApp.isLogin && mApp.mUser.uid != null
					&& mApp.mUser.uid.length() > 0) {
				if (mApp.mUser.flag_renter == 1) {// 发送请求
					mIntent = new Intent(mContext, SendRequestActivity.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				} else {
					mIntent = new Intent(mContext,
							RenterAuthenBasicActivity.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			} else {
				mIntent = new Intent(mContext, LoginActivity.class);
				startActivity(mIntent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.car_new_de_pay:
			// Disabled to prevent a second order while the request is in flight; it is re-enabled
			// when the response has no order or the request fails.
			findViewById(R.id.car_new_de_pay).setEnabled(false);
			API_order_pay();
			break;
		// Chooses delete or add from the current flag; the flag only changes when the server
		// replies with "succ".
		case R.id.carDeatilFav:
			if (mCarDetail.favorite.equals("1")) {
				API_user_favorite_del();
			} else {
				API_user_favorite_add();
			}
			break;
		case R.id.car_new_detail_place_layout:
			mIntent = new Intent(mContext, CarInMapActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.car_new_detail_useable:
			showCalenderDialog(mContext);
			break;
		case R.id.car_new_de_more:
			startActivity(new Intent(mContext, CarConfigActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.car_new_de_eva_more:
			startActivity(new Intent(mContext, CarEvaListActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		// Confirms before placing an ACTION_CALL intent to the fixed number shown in the title.
		case R.id.car_new_de_call:
			new AlertDialog.Builder(mContext).setTitle("拨打电话: 4001234567")
					.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:4001234567"));
							startActivity(intent);
						}
					}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a full-width bottom sheet with share targets; every button, including cancel,
	 * dismisses the dialog after its action.
	 */
	private void showShareDialog(Context context) {
		View mDialogview = getLayoutInflater().inflate(
				R.layout.mdialog_share, null);
		// Setting the minimum width to the screen width makes the sheet span the full display.
		mDialogview.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
		dialog = new Dialog(context, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		Window mWindow = dialog.getWindow();
		mWindow.setGravity(Gravity.BOTTOM);
		mWindow.setWindowAnimations(R.style.mystyle); // 添加动画
		dialog.show();

		// The two WXTools calls differ in which text argument gets shareContent and in the boolean
		// flag, false for the first button and true for the second.
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.user_share_weixin:
					WXTools.shareWebPager(mContext, shareUrl, "",
							shareContent, null, false, api);
					break;
				case R.id.user_share_friend:
					WXTools.shareWebPager(mContext, shareUrl,
							shareContent, "", null, true, api);
					break;
				case R.id.user_share_weibo:
					// checkEnvironment gates the share; beyond that, clients reporting an API
					// level at or above 10351 get the multi-part message and older supported ones
					// the single one, while unsupported clients get an upgrade notice.
					if (sinaApi.checkEnvironment(true)) {
						Bitmap bit = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.ic_launcher);
						if (sinaApi
								.isWeiboAppSupportAPI()) {
							int supportApi = sinaApi
									.getWeiboAppSupportAPI();
							if (supportApi >= 10351) {
								SinaTools.sendMultiWebMessage(
										shareContent, "", bit,
										shareUrl, sinaApi);
							} else {
								SinaTools.sendSingleWebMessage(
										shareContent, "", bit,
										shareUrl, sinaApi);
							}
						} else {
							UtilsTools
									.MsgBox(
											mContext,
											"当前微博客户端版本过旧，请升级至最新版");
						}
					}
				// The Weibo case has no break and falls through here, which only breaks, so it
				// still reaches the dismiss below.
				default:
					break;
				}
				dialog.dismiss();
			}
		};

		mDialogview.findViewById(R.id.user_share_weixin).setOnClickListener(
				clickListener);
		mDialogview.findViewById(R.id.user_share_friend).setOnClickListener(
				clickListener);
		mDialogview.findViewById(R.id.user_share_weibo).setOnClickListener(
				clickListener);
		mDialogview.findViewById(R.id.user_share_cancle).setOnClickListener(
				clickListener);
	}

	/**
	 * State of the calendar dialog; rebuilt each time it opens.
	 */
	private TextView calenderTitle;
	private ArrayList<CalenderItem> dataListFirst, dataListSecond, dataListThird;
	private MyGridView gv1, gv2;
	private ImageView left, right;
	/**
	 * Shared cursor into rentable_list: getFristMonth starts it at 0 and getSencondMonth continues
	 * from where the first month stopped.
	 */
	private int index = 0;

	private void showCalenderDialog(Context context) {
		View mDialogview = getLayoutInflater().inflate(
				R.layout.mdialog_calender, null);
		// Reset before building the months so reopening the dialog starts again at
		// rentable_list[0].
		index = 0;
		mDialogview.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
		dialog = new Dialog(context, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		Window mWindow = dialog.getWindow();
		mWindow.setGravity(Gravity.CENTER);
		dialog.show();

		gv1 = (MyGridView) mDialogview.findViewById(R.id.dialog_cal_gv1);
		gv2 = (MyGridView) mDialogview.findViewById(R.id.dialog_cal_gv2);
		calenderTitle = (TextView) mDialogview.findViewById(R.id.dialog_cal_text);

		// Order matters: the second month must be built after the first so that it picks up the
		// cursor left by the first month.
		dataListFirst = getFristMonth();
		dataListSecond = getSencondMonth();

		left = (ImageView) mDialogview.findViewById(R.id.dialog_cal_left);
		right = (ImageView) mDialogview.findViewById(R.id.dialog_cal_right);
		left.setVisibility(View.INVISIBLE);

		gv1.setAdapter(new AdapterCalenderGridView(context, dataListFirst));
		gv2.setAdapter(new AdapterCalenderGridView(context, dataListSecond));

		// Titles come from the server timestamp, the second one month later, for example 2 and 3
		// in a year, or 12 and then 1 of the next year.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mCarDetail.timeStamp * 1000l));
		final String date1 = cal.get(Calendar.YEAR) + "年"
				+ (cal.get(Calendar.MONTH) + 1) + "月";
		cal.add(Calendar.MONTH, 1);
		final String date2 = cal.get(Calendar.YEAR) + "年"
				+ (cal.get(Calendar.MONTH) + 1) + "月";

		calenderTitle.setText(date1);

		mDialogview.findViewById(R.id.dialog_cal_x).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		// Left and right toggle between the two grids, showing only the arrow that leads to the
		// other month.
		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				left.setVisibility(View.INVISIBLE);
				right.setVisibility(View.VISIBLE);
				calenderTitle.setText(date1);
				gv1.setVisibility(View.VISIBLE);
				gv2.setVisibility(View.GONE);
			}
		});
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				right.setVisibility(View.INVISIBLE);
				left.setVisibility(View.VISIBLE);
				calenderTitle.setText(date2);
				gv1.setVisibility(View.GONE);
				gv2.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Day of month of the server timestamp; days before it are shown as past.
	 */
	private int currentDay;

	/**
	 * Builds the grid for the timestamp's month: leading nulls for blank cells, then one item per
	 * day. Days before currentDay get state -1 and later days consume rentable_list through index
	 * with no length check, so the list must cover the rest of the month.
	 */
	private ArrayList<CalenderItem> getFristMonth() {
		ArrayList<CalenderItem> dataList = new ArrayList<CalenderItem>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mCarDetail.timeStamp * 1000l));
		currentDay = cal.get(Calendar.DATE);
		int maxLen = cal.getActualMaximum(Calendar.DATE);
		cal.set(Calendar.DATE, 1);
		// Converts Calendar's Sunday-first numbering to Monday-first: Monday becomes 1 and Sunday
		// 7; a month starting on Wednesday (4) gives 3, so two blank cells precede day 1.
		int startDay = cal.get(Calendar.DAY_OF_WEEK);
		startDay = startDay - 1;
		if (startDay == 0) {
			startDay = 7;
		}
		for (int i = 1; i < startDay; i++) {
			dataList.add(null);
		}
		for (int i = 1; i <= maxLen; i++) {
			CalenderItem item = new CalenderItem();
			// With the timestamp on the 28th of a 30-day month, days 1 to 27 get -1 and days 28 to
			// 30 take entries 0 to 2, leaving index at 3.
			if (i < currentDay) {
				item.setState(-1);
			} else {
				item.setState(mCarDetail.rentable_list[index++]);
			}
			item.setDay(cal.get(Calendar.DATE) + "");
			dataList.add(item);
			cal.add(Calendar.DATE, 1);
		}
		return dataList;
	}

	/**
	 * Builds the following month with the same Monday-first padding; every day takes the next
	 * rentable_list entry while index is in range and -1 once the list is used up.
	 */
	private ArrayList<CalenderItem> getSencondMonth() {
		ArrayList<CalenderItem> dataList = new ArrayList<CalenderItem>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mCarDetail.timeStamp * 1000l));
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DATE, 1);
		int maxLen = cal.getActualMaximum(Calendar.DATE);
		int startDay = cal.get(Calendar.DAY_OF_WEEK);
		startDay = startDay - 1;
		if (startDay == 0) {
			startDay = 7;
		}
		for (int i = 1; i < startDay; i++) {
			dataList.add(null);
		}
		for (int i = 1; i <= maxLen; i++) {
			CalenderItem item = new CalenderItem();
			if (index < mCarDetail.rentable_list.length) {
				item.setState(mCarDetail.rentable_list[index++]);
			} else {
				item.setState(-1);
			}
			item.setDay(cal.get(Calendar.DATE) + "");
			dataList.add(item);
			cal.add(Calendar.DATE, 1);
		}
		return dataList;
	}

	/**
	 * Same layout for two months ahead, continuing the shared cursor; showCalenderDialog builds
	 * only two months and does not call it.
	 */
	private ArrayList<CalenderItem> getThirdMonth() {
		ArrayList<CalenderItem> dataList = new ArrayList<CalenderItem>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(mCarDetail.timeStamp * 1000l));
		cal.add(Calendar.MONTH, 2);
		cal.set(Calendar.DATE, 1);
		int maxLen = cal.getActualMaximum(Calendar.DATE);
		int startDay = cal.get(Calendar.DAY_OF_WEEK);
		startDay = startDay - 1;
		if (startDay == 0) {
			startDay = 7;
		}
		for (int i = 1; i < startDay; i++) {
			dataList.add(null);
		}
		for (int i = 1; i <= maxLen; i++) {
			CalenderItem item = new CalenderItem();
			if (index < mCarDetail.rentable_list.length) {
				item.setState(mCarDetail.rentable_list[index++]);
			} else {
				item.setState(-1);
			}
			item.setDay(cal.get(Calendar.DATE) + "");
			dataList.add(item);
			cal.add(Calendar.DATE, 1);
		}
		return dataList;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Highlights the dot matching the page; this assumes dots and pages line up one to one, which
	 * holds when every image loaded.
	 */
	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < carDeatilDotLayout.getChildCount(); i++) {
			ImageView iv = (ImageView) carDeatilDotLayout.getChildAt(i);
			if (i == position) {
				iv.setImageResource(R.drawable.dot);
			} else {
				iv.setImageResource(R.drawable.no);
			}
		}
	}

	/**
	 * Reuses the existing dialog if one is held, otherwise creates one with the loading text.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/**
	 * Clears the field after dismissing so the next start builds a fresh dialog and repeated stops
	 * are harmless.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	};

	/**
	 * Reloading here keeps the page current after returning from login, renting or config screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	/**
	 * Same exit as the back button: finish with the reverse slide animation.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	};
}
