/*
 * Shows the setup checklist for the car held in the application's shared mCar_current. onCreate
 * binds six status icons and nine clickable rows, then fetches the car from /car/info by its cid.
 * A parsed reply replaces mCar_current, and initView marks finished sections with a done icon and
 * loads the cover picture. Each row opens an editor screen; when an editor started for a result
 * returns RESULT_OK, the icons are repainted from mCar_current without a new fetch. Leaving sets
 * result 8208 only when isAlter is true.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;

import opt.APPTools;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class OwnerCarInfoActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private String TAG = "dalrinex";
	private RequestQueue mQueue;
	/**
	 * Application object whose mCar_current is the car shown here; the fetch reads its cid and the
	 * reply replaces it.
	 */
	private APP mApp;
	private boolean isAlter;
	/**
	 * One status icon per section; initView only ever switches them to done, so a marked section
	 * stays marked for the life of this activity.
	 */
	private ImageView my_car_info_place_stat, my_car_info_price_stat,
			my_car_info_identify_stat, my_car_info_describe_stat,
			my_car_info_time_stat, my_car_info_basic_stat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_owner_car_info);
		mApp = (APP) getApplication();
		// Each instance of this screen builds its own Volley queue for its requests.
		mQueue = Volley.newRequestQueue(mContext);
		my_car_info_place_stat = (ImageView) findViewById(R.id.my_car_info_place_stat);
		my_car_info_price_stat = (ImageView) findViewById(R.id.my_car_info_price_stat);
		my_car_info_identify_stat = (ImageView) findViewById(R.id.my_car_info_identify_stat);
		my_car_info_describe_stat = (ImageView) findViewById(R.id.my_car_info_describe_stat);
		my_car_info_time_stat = (ImageView) findViewById(R.id.my_car_info_time_stat);
		my_car_info_basic_stat = (ImageView) findViewById(R.id.my_car_info_basic_stat);
		findViewById(R.id.my_car_info_back).setOnClickListener(this);
		findViewById(R.id.my_car_info_basic).setOnClickListener(this);
		findViewById(R.id.my_car_info_place).setOnClickListener(this);
		findViewById(R.id.my_car_info_price).setOnClickListener(this);
		findViewById(R.id.my_car_info_identify).setOnClickListener(this);
		findViewById(R.id.my_car_info_describe).setOnClickListener(this);
		findViewById(R.id.my_car_info_time).setOnClickListener(this);
		findViewById(R.id.my_car_info_car_stat).setOnClickListener(this);
		findViewById(R.id.my_car_info_cover).setOnClickListener(this);
		// The server fetch runs once per creation; returns from editors repaint from the shared
		// object instead.
		initData();
	}

	private void initData() {
		API_car_info();
	}

	private void API_car_info() {
		// GET request whose URL ends in the current cid, e.g. cid "12" gives APIhost +
		// "/car/info?cid=12". Volley delivers the reply on the main thread, so initView may touch
		// views from the listener.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/info?cid=" + mApp.mCar_current.cid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// The parsed car replaces the shared object for every screen. If parsing
						// returns null, the listed car and the icons are left as they are.
						CARINFO car = APPTools.getCarInfo(response);
						if (car != null) {
							mApp.mCar_current = car;
							initView();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the message box is shown and the icons keep whatever
						// state they already had.
						android.util.Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		// The car-state and basic rows use startActivity, so they never lead to onActivityResult;
		// the others pass request codes 0x1300 to 0x1350.
		switch (v.getId()) {
		case R.id.my_car_info_back:
			if (isAlter)
				setResult(8208);
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.my_car_info_car_stat:
			startActivity(new Intent(mContext, OwnerCarStateActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_cover:
			startActivityForResult(
					new Intent(mContext, CarImagesActivity.class), 0x1350);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_basic:
			Intent mIntent = new Intent(mContext, OwnerCarBasicActivity.class);
			// The "isAlter" extra set to true tells the basic editor that it is editing an
			// existing car.
			mIntent.putExtra("isAlter", true);
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_place:
			startActivityForResult(
					new Intent(mContext, OwnerCarPlaceActivity.class), 0x1300);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_price:
			startActivityForResult(
					new Intent(mContext, OwnerCarPriceActivity.class), 0x1310);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_identify:
			startActivityForResult(
					new Intent(mContext, OwnerCarAuthenActivity.class), 0x1320);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_describe:
			startActivityForResult(
					new Intent(mContext, OwnerCarDescribeActivity.class),
					0x1330);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.my_car_info_time:
			startActivityForResult(new Intent(mContext,
					OwnerCarTimeActivity.class), 0x1340);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so RESULT_OK from any editor repaints, and any other
		// result leaves the icons untouched.
		if (resultCode == RESULT_OK) {
			initView();
		}
	}

	private void initView() {
		// Status 1 marks all six sections done and sets the notice. Otherwise each section is
		// judged by its own field: a non-empty position, description or usable string,
		// authentication equal to 1, or a price string parsed above zero ("150" is marked, "0" is
		// not). The price must be a numeric string for Double.valueOf. The basic icon is only set
		// in the status 1 branch.
		if (mApp.mCar_current.status == 1) {
			((TextView) findViewById(R.id.my_car_info_notice))
					.setText("车辆信息已认证，开始出租吧.");
			my_car_info_basic_stat.setImageResource(R.drawable.done);
			my_car_info_place_stat.setImageResource(R.drawable.done);
			my_car_info_price_stat.setImageResource(R.drawable.done);
			my_car_info_identify_stat.setImageResource(R.drawable.done);
			my_car_info_describe_stat.setImageResource(R.drawable.done);
			my_car_info_time_stat.setImageResource(R.drawable.done);
		} else {
			if (mApp.mCar_current.position.length() > 0)
				my_car_info_place_stat.setImageResource(R.drawable.done);
			if (mApp.mCar_current.description.length() > 0)
				my_car_info_describe_stat.setImageResource(R.drawable.done);
			if (Double.valueOf(mApp.mCar_current.price) > 0)
				my_car_info_price_stat.setImageResource(R.drawable.done);
			if (mApp.mCar_current.usable.length() > 0)
				my_car_info_time_stat.setImageResource(R.drawable.done);
			if (mApp.mCar_current.authentication == 1)
				my_car_info_identify_stat.setImageResource(R.drawable.done);
		}
		// img_big needs at least one entry; the cover loads only when that first entry is longer
		// than one character, otherwise the layout's picture stays.
		if (mApp.mCar_current.img_big[0].length() > 1) {
			ImageLoaderUtil.loadImage(mApp.mCar_current.img_big[0],
					((ImageView) findViewById(R.id.my_car_info_cover)));
		}
	}

	@Override
	public void onBackPressed() {
		// Same exit path as the back row, including the conditional 8208 result.
		if (isAlter)
			setResult(8208);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
