/*
 * Lets the owner choose the weekdays on which the current car can be rented. The shared car's
 * stored availability, a "|"-separated list of 1-based day numbers, is parsed into seven flags.
 * These flags back both a multi-select list of day names and a summary label. Tapping a row flips
 * its flag and refreshes the label. Confirming compares the flags with a fresh parse of the stored
 * string, posts the re-encoded list only when they differ, and writes it back to the shared car on
 * success.
 */
package cn.dalrinex;

import adapter.AdapterSelectMulti;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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
import java.util.StringTokenizer;

import tools.UtilsTools;

public class OwnerCarTimeActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private String TAG = "dalrinex";
	private Context mContext;
	private ListView mListView;
	private TextView limit;
	private String[] itemArray_week;
	private boolean[] boolean_time = null;
	private AdapterSelectMulti mAdapter;
	private RequestQueue mQueue;
	private APP mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_owner_car_time);

		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		mListView = (ListView) findViewById(R.id.owner_car_time_listview);
		limit = (TextView) findViewById(R.id.owner_car_time_limit);
		// TextUtils.isEmpty covers both null and "", so a missing limit shows as blank.
		limit.setText(TextUtils.isEmpty(mApp.mCar_current.limit_of_num) ? ""
				: mApp.mCar_current.limit_of_num);

		findViewById(R.id.owner_car_time_back).setOnClickListener(this);
		findViewById(R.id.owner_car_time_ok).setOnClickListener(this);

		mListView.setOnItemClickListener(this);

		itemArray_week = UtilsTools.getArrContent(mContext, R.array.week);

		// 获取已经设置的车辆的可用时间
		boolean_time = getSetUsableTime();

		freshTv();

		mAdapter = new AdapterSelectMulti(itemArray_week, mContext,boolean_time);
		mListView.setAdapter(mAdapter);
	}

	
	private  void API_car_usable(){
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost +"/car/usable",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ"))
							myHandler.obtainMessage(7).sendToTarget();
						else
							myHandler.obtainMessage(8).sendToTarget();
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
				// Encoded from the current flags when Volley builds the POST body.
				map.put("usable",getUsableTime());
		         return map;
			}
		};
		mQueue.add(stringRequest);
	}
		
	private boolean[] getSetUsableTime() {
		// Seven slots, one per day; "1|3|5" sets indices 0, 2 and 4. An empty string yields no
		// tokens and all false, a number outside 1 to 7 throws ArrayIndexOutOfBoundsException, and
		// a non-numeric token throws NumberFormatException.
		boolean boolean_time[] = new boolean[7];
		String mUsable = mApp.mCar_current.usable;
		String split = "|";
		StringTokenizer token = new StringTokenizer(mUsable,split);
		while(token.hasMoreTokens()){
			int index = Integer.parseInt(token.nextToken());
			boolean_time[index -1] = true;
		}
		return boolean_time;
	}

	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 7:
				UtilsTools.MsgBox(mContext, "设置可用时间成功");
				// Stores the same encoding that was sent, so a later getSetUsableTime reproduces
				// these flags.
				mApp.mCar_current.usable = getUsableTime();
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				break;
			case 8:
				UtilsTools.MsgBox(mContext, "设置可用时间失败，请重试");
				break;
			}
		};
	};

	private String getUsableTime() {
		// Inverse of getSetUsableTime: flags at indices 0 and 2 give "1|3|", then the trailing "|"
		// is cut to leave "1|3"; no flags give "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < boolean_time.length; i++) {
			if (boolean_time[i])
				sb.append((i + 1) + "|");
		}
		String str = sb.toString();
		if (str.length() > 1) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * 更新可用时间
	 */
	private void freshTv() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < boolean_time.length; i++) {
			if (boolean_time[i])
				sb.append(itemArray_week[i] + "、");
		}
		String str = sb.toString();
		// Drops the trailing separator; with nothing selected the label becomes empty.
		if (str.length() > 1) {
			str = str.substring(0, str.length() - 1);
		}
		((TextView) findViewById(R.id.owner_car_time_available)).setText(str
				.toString() + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.owner_car_time_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.owner_car_time_ok:
			boolean isChanged = false;
			// Reparsed from the stored string, because onItemClick edits boolean_time in place and
			// it no longer holds the original selection.
			boolean oldTime[] = getSetUsableTime();
			for (int i = 0; i < boolean_time.length; i++) {
				if(boolean_time[i] != oldTime[i]) {
					isChanged = true;
					break;
				}
			}
			if(isChanged){
				API_car_usable();
			} else {
				// An unchanged selection skips the request and finishes without setResult, so the
				// caller receives no RESULT_OK.
				UtilsTools.MsgBox(mContext, "设置可用时间成功");
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The row's tag holds the adapter's ViewHolder. Its checkbox is toggled by hand, and the
		// new state is copied into both the adapter and boolean_time so the label and the next
		// save match the screen.
		AdapterSelectMulti.ViewHolder holder = (AdapterSelectMulti.ViewHolder) arg1
				.getTag();
		holder.cb.toggle();
		mAdapter.getIsChecked()[position] = holder.cb.isChecked();
		boolean_time[position] = holder.cb.isChecked();
		freshTv();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
