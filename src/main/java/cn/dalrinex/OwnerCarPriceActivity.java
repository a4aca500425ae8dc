/*
 * Lets the owner set the current car's rental price against a guide price from the server.
 * onCreate seeds price_real from the shared car's stored price and requests the guide price. The
 * parsed reply reaches mHandler, which shows the guide and sets the allowed band [MIN, MAX]. Each
 * edit reparses price_real and refreshes the hourly and weekly figures. Confirming finishes at
 * once if the price is unchanged, rejects it if it is outside the band, or posts it and, on
 * success, writes it back to the shared car.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tools.UtilsTools;

public class OwnerCarPriceActivity extends Activity implements
		View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private RequestQueue mQueue;
	private APP mApp;
	private EditText ET_price;
	
	/**
	 * Starting price from the shared car; the OK handler compares price_real with its int part to
	 * decide whether anything changed.
	 */
	private double DoublePrice;
	private int price_suggest;
	private int price_real;
	/**
	 * Both stay 0 until the guide price arrives, and equal bounds switch the range check off, so
	 * confirming works before the guide loads.
	 */
	private int MAX = 0 , MIN =0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.activity_owner_car_price);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);

		ET_price = (EditText) findViewById(R.id.owner_car_price_self);

		findViewById(R.id.owner_car_price_back).setOnClickListener(this);
		findViewById(R.id.owner_car_price_ok).setOnClickListener(this);

		ET_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Blank input counts as price 0, so the derived figures show 0 instead of parsing
				// an empty string.
				if(ET_price.getText().toString().trim().length() == 0) {
					price_real = 0;
				} else {
					if(ET_price.getText().toString().trim().length() == 0)
					price_real = 0;
					else 
						price_real = Integer.valueOf(ET_price.getText().toString().trim());
				} 
				setRealPrice();
			}
		});

		// The stored price is a string parsed as a double and truncated, so "120.9" becomes 120.
		DoublePrice = Double.valueOf(mApp.mCar_current.price);
		price_real = (int) DoublePrice;
		initData();
	}

	private void initData() {
		API_car_getmarketprice();
	}

	private void initView() {
		((TextView) findViewById(R.id.owner_car_price_suggest))
				.setText(price_suggest + "");
		// The band runs from half to one and a half times the guide, using integer division: a
		// guide of 301 gives MIN 150 and MAX 450, while a guide of 0 or 1 gives 0 and 0 and
		// disables the check.
		MIN = price_suggest/2;
		MAX = MIN * 3;
		if (price_real > 0) {
			((EditText) findViewById(R.id.owner_car_price_self))
					.setText(price_real + "");
			setRealPrice();
		}
	}

	private void setRealPrice() {
		// The hourly figure is the price divided by 8, rounded up: 100 leaves remainder 4, so 13
		// is shown. The weekly figure is six times the price, here 600.
		if (price_real % 8 == 0)
			((TextView) findViewById(R.id.owner_car_price_hour))
					.setText((price_real / 8) + "");
		else
			((TextView) findViewById(R.id.owner_car_price_hour)).setText((price_real / 8 + 1)+"");
		((TextView) findViewById(R.id.owner_car_price_week))
				.setText((price_real * 6) + "");
	}


	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.owner_car_price_back:
			finish();
			break;

		case R.id.owner_car_price_ok:
			// An unchanged price needs no request, but a zero price is still refused.
			if(price_real == (int) DoublePrice){
				if (price_real == 0) {
					UtilsTools.MsgBox(mContext, "租车价格不可为0，请您重新定价。");
					return;
				}
				finish(); 
				return;
			} if(MAX!=MIN && (price_real > MAX || price_real < MIN)){
				UtilsTools.MsgBox(mContext, "您输入的价格与指导价差距过大，请重新定价。");
				return;
			}
			API_car_price();
			break;
		}
	}

	/**
	 * Created on the main thread, so messages run on the UI thread: 5 means the guide price
	 * parsed, 7 and 8 report the save result.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				initView();
				break;
			case 7:
				UtilsTools.MsgBox(mContext, "设置价格成功");
				// Reads the field again rather than price_real and stores it as a string on the
				// shared car, so screens reading mCar_current see the new price after RESULT_OK.
				mApp.mCar_current.price = Integer.valueOf(ET_price.getText()
						.toString().trim())+"";
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				break;
			case 8:
				UtilsTools.MsgBox(mContext, "设置价格失败");
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 设置车主的出租价格
	private void API_car_price() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/car/price",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// Success is judged only by the body containing "succ"; any other body
						// counts as failure.
						if (response.contains("succ"))
							mHandler.obtainMessage(7).sendToTarget();
						else
							mHandler.obtainMessage(8).sendToTarget();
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
				map.put("cid", mApp.mCar_current.cid); // 对应车的id号
				map.put("price", ET_price.getText().toString().trim()); // 租车价格
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	// 根据车辆cid获取车辆当前的指导价格
	private void API_car_getmarketprice() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/car/getmarketprice?cid=" + mApp.mCar_current.cid,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (getPrice(response))
							mHandler.obtainMessage(5).sendToTarget();
						else
							mHandler.obtainMessage(6).sendToTarget();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		mQueue.add(stringRequest);
	}

	// 获取指导价
	protected boolean getPrice(String response) {
		// A JSONException, such as a missing or non-integer guide_price, leaves price_suggest
		// unchanged and returns false.
		boolean brt = false;
		JSONTokener jsonParser = new JSONTokener(response);
		try {
			JSONObject jsonResponse = (JSONObject) jsonParser.nextValue();
			price_suggest = jsonResponse.getInt("guide_price");
			brt = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return brt;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
