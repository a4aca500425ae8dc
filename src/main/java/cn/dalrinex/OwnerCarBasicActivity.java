/*
 * Collects a car's basic data and saves it to the server, either as a new car or as a change to
 * the current one. Each field row opens a selection screen with its own request code.
 * onActivityResult turns the returned index into the value kept in mCar and shows it in that row's
 * status text. The plate is typed into three fields and joined in upper case. Saving requires
 * every field except configuration. After a successful change, mCar's fields are copied back into
 * mApp.mCar_current.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import entity.CARINFO;

import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 * 车辆基本信息：车牌、品牌车型、变速箱、排量、年份、座位数、里程、配置。
 * 添加新车时 POST /car/add；从车辆信息页打开（"isAlter"=true）时修改 mApp.mCar_current，POST /car/alter。
 * 保存成功返回 8192（车辆管理页据此留在列表）。
 * 选择页：SelectCarActivity 4113（品牌→车型），SelectActivity 4115-4120，结果码 8192，"Index"。
 */
public class OwnerCarBasicActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;
	private CustomProgressDialog progressDialog = null;

	private boolean isAlter;
	/**
	 * This is a working copy. In change mode, initAlter copies fields into it from the current
	 * car, and the current car is written only after the server accepts the save.
	 */
	private CARINFO mCar = new CARINFO();// 编辑中的车辆信息
	/**
	 * There is one flag per entry of the car_config array, and index i stands for configuration
	 * number i + 1.
	 */
	private boolean[] config_check_state;

	private EditText ET_lic_1, ET_lic_2, ET_lic_3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_owner_car_basic);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		isAlter = getIntent().getBooleanExtra("isAlter", false);

		ET_lic_1 = (EditText) findViewById(R.id.my_car_basic_car_lic_1);
		ET_lic_2 = (EditText) findViewById(R.id.my_car_basic_car_lic_2);
		ET_lic_3 = (EditText) findViewById(R.id.my_car_basic_car_lic_3);
		findViewById(R.id.my_car_basic_back).setOnClickListener(this);
		findViewById(R.id.my_car_basic_ok).setOnClickListener(this);
		findViewById(R.id.my_car_basic_brand).setOnClickListener(this);
		findViewById(R.id.my_car_basic_tans).setOnClickListener(this);
		findViewById(R.id.my_car_basic_displace).setOnClickListener(this);
		findViewById(R.id.my_car_basic_year).setOnClickListener(this);
		findViewById(R.id.my_car_basic_capacity).setOnClickListener(this);
		findViewById(R.id.my_car_basic_mile).setOnClickListener(this);
		findViewById(R.id.my_car_basic_config).setOnClickListener(this);

		// The array is sized from the resource before initAlter runs, because initAlter sets flags
		// in it.
		config_check_state = new boolean[UtilsTools.getArrContent(mContext, R.array.car_config).length];
		if (isAlter) {
			initAlter();
		}
	}

	/**
	 * 修改模式：从当前车辆填入
	 */
	private void initAlter() {
		CARINFO current = mApp.mCar_current;
		mCar.brand_id = current.brand_id;
		mCar.brand = current.brand;
		mCar.category_id = current.category_id;
		mCar.category = current.category;
		mCar.gearbox = current.gearbox;
		mCar.displacement = current.displacement;
		mCar.license_date = current.license_date;
		mCar.capacity = current.capacity;
		mCar.miles = current.miles;
		mCar.configuration = current.configuration;
		// The plate is split into its first character, its second character and the rest. For
		// example, "XY12345" fills the fields with "X", "Y" and "12345". A plate of 2 characters
		// or fewer leaves all three fields empty.
		if (current.license.length() > 2) {
			ET_lic_1.setText(current.license.substring(0, 1));
			ET_lic_2.setText(current.license.substring(1, 2));
			ET_lic_3.setText(current.license.substring(2));
		}
		if (current.configuration.length() > 0) {
			// The pipe is escaped because split takes a regex. For example, "1|3" sets flags 0 and
			// 2. Each part must be a number from 1 to the array length, or valueOf or the array
			// index throws.
			for (String s : current.configuration.split("\\|")) {
				config_check_state[Integer.valueOf(s) - 1] = true;
			}
		}
		setStat(R.id.my_car_basic_brand_stat, mCar.brand + " " + mCar.category);
		setStat(R.id.my_car_basic_tans_stat, APPTools.getGearboxByIndex(mCar.gearbox));
		setStat(R.id.my_car_basic_displace_stat, APPTools.getDischargeByIndex(mContext, mCar.displacement));
		setStat(R.id.my_car_basic_year_stat, mCar.license_date + "年");
		setStat(R.id.my_car_basic_capacity_stat, mCar.capacity + "人");
		setStat(R.id.my_car_basic_mile_stat, APPTools.getMilesByIndex(mContext, mCar.miles));
		setStat(R.id.my_car_basic_config_stat, APPTools.getConfigByString(mContext, mCar.configuration));
	}

	private void setStat(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_car_basic_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		case R.id.my_car_basic_ok:
			// Brand id, gearbox, displacement, capacity and miles must each be at least 1, the
			// year must be non-empty, and each plate field needs a character. Configuration may
			// stay empty.
			if (getText(ET_lic_1).length() < 1 || getText(ET_lic_2).length() < 1
					|| getText(ET_lic_3).length() < 1 || mCar.brand_id < 1
					|| mCar.gearbox < 1 || mCar.displacement < 1 || mCar.license_date.length() < 1
					|| mCar.capacity < 1 || mCar.miles < 1) {
				UtilsTools.MsgBox(mContext, "请将资料补充完整");
			} else {
				API_car_save();
			}
			return;
		case R.id.my_car_basic_brand:
			// Brand and model come from a separate screen that returns ids and names as extras
			// instead of an "Index".
			startActivityForResult(new Intent(mContext, SelectCarActivity.class).putExtra("Flag", 4113), 4113);
			break;
		case R.id.my_car_basic_tans:
			startSelect(4115, R.array.car_gearbox);
			break;
		case R.id.my_car_basic_displace:
			startSelect(4116, R.array.car_displacement);
			break;
		case R.id.my_car_basic_capacity:
			startSelect(4117, R.array.car_capacity);
			break;
		case R.id.my_car_basic_mile:
			startSelect(4118, R.array.car_miles);
			break;
		case R.id.my_car_basic_config:
			startSelect(4119, R.array.car_config);
			break;
		case R.id.my_car_basic_year:
			startSelect(4120, R.array.car_year);
			break;
		default:
			return;
		}
		// Only the selection cases reach this line, because they break. The back, save and default
		// cases return before it.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * 打开选择页，Flag 同时作为请求码
	 */
	private void startSelect(int flag, int arrayId) {
		Intent mIntent = new Intent(mContext, SelectActivity.class);
		mIntent.putExtra("Flag", flag);
		mIntent.putExtra("Item", UtilsTools.getArrContent(mContext, arrayId));
		if (flag == 4119) {
			// A copy of the flags is sent. The local flags change only when a result with code
			// 8192 comes back.
			mIntent.putExtra("Check_state", config_check_state.clone());
		}
		startActivityForResult(mIntent, flag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as leaving a selection screen without choosing, returns
		// before data is read and leaves every field as it was.
		if (resultCode != 8192) {
			return;
		}
		int index = data.getIntExtra("Index", 0);// 单选的序号（4113、4119 不用）
		switch (requestCode) {
		case 4113:// 品牌、车型
			mCar.brand_id = data.getIntExtra("brand_id", 0);
			mCar.brand = data.getStringExtra("brand_name");
			mCar.category_id = data.getIntExtra("category_id", 0);
			mCar.category = data.getStringExtra("category_name");
			setStat(R.id.my_car_basic_brand_stat, mCar.brand + " " + mCar.category);
			break;
		case 4115:// 变速箱：1手动，2自动
			// The index is 0-based and the stored value is 1-based. For example, choosing the
			// second entry (index 1) stores 2.
			mCar.gearbox = index + 1;
			setStat(R.id.my_car_basic_tans_stat, APPTools.getGearboxByIndex(mCar.gearbox));
			break;
		case 4116:// 排量，从1开始的序号
			mCar.displacement = index + 1;
			setStat(R.id.my_car_basic_displace_stat, APPTools.getDischargeByIndex(mContext, mCar.displacement));
			break;
		case 4117:// 座位数，取选项中的数字
			// Non-digits are stripped from the chosen label, so a label like "7 seats" gives 7. A
			// label with no digits would make valueOf throw.
			mCar.capacity = Integer.valueOf(UtilsTools.getArrContent(mContext, R.array.car_capacity)[index].replaceAll("\\D", ""));
			setStat(R.id.my_car_basic_capacity_stat, mCar.capacity + "人");
			break;
		case 4118:// 里程，从1开始的序号
			mCar.miles = index + 1;
			setStat(R.id.my_car_basic_mile_stat, APPTools.getMilesByIndex(mContext, mCar.miles));
			break;
		case 4119:// 配置，"1|3"形式的从1开始的序号
			// The returned flags replace the local ones and are rebuilt into the string. For
			// example, [true, false, true] gives "1|3", and no checked flags give "".
			config_check_state = data.getBooleanArrayExtra("Index");
			String config = "";
			for (int i = 0; i < config_check_state.length; i++) {
				if (config_check_state[i]) {
					config += (config.length() > 0 ? "|" : "") + (i + 1);
				}
			}
			mCar.configuration = config;
			setStat(R.id.my_car_basic_config_stat, APPTools.getConfigByString(mContext, config));
			break;
		case 4120:// 注册年份
			// Only the digits of the chosen label are kept, as a string. The save check needs that
			// string to be non-empty.
			mCar.license_date = UtilsTools.getArrContent(mContext, R.array.car_year)[index].replaceAll("\\D", "");
			setStat(R.id.my_car_basic_year_stat, mCar.license_date + "年");
			break;
		default:
			break;
		}
	}

	private String getText(EditText et) {
		return et.getText().toString().trim();
	}

	private String getLicense() {
		// The three parts are joined and then upper-cased, so letters typed in lower case are
		// saved in capitals. For example, "x", "y" and "12ab" give "XY12AB".
		return (getText(ET_lic_1) + getText(ET_lic_2) + getText(ET_lic_3)).toUpperCase();
	}

	/**
	 * 保存车辆基本信息：新车 /car/add，修改 /car/alter（带cid）
	 */
	private void API_car_save() {
		startProgressDialog();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + (isAlter ? "/car/alter" : "/car/add"), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				stopProgressDialog();
				if (response.contains("succ")) {
					// Only change mode writes back to mApp.mCar_current; saving a new car leaves
					// it untouched.
					if (isAlter) {
						saveToCurrent();
					}
					UtilsTools.MsgBox(mContext, "保存成功");
					setResult(8192);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							UtilsTools.MsgBox(mContext, jo.getString("errormsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				stopProgressDialog();
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				if (isAlter) {
					// Only change mode sends cid, which names the car being changed.
					map.put("cid", mApp.mCar_current.cid);
				}
				// Numbers are sent as decimal strings. Configuration is an empty string when
				// nothing is checked.
				map.put("uid", mApp.mUser.uid);
				map.put("license", getLicense());
				map.put("brand_id", mCar.brand_id + "");
				map.put("brand", mCar.brand);
				map.put("category_id", mCar.category_id + "");
				map.put("category", mCar.category);
				map.put("gearbox", mCar.gearbox + "");
				map.put("displacement", mCar.displacement + "");
				map.put("license_date", mCar.license_date);
				map.put("capacity", mCar.capacity + "");
				map.put("miles", mCar.miles + "");
				map.put("configuration", mCar.configuration);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * 修改成功后写回 mApp.mCar_current
	 */
	private void saveToCurrent() {
		// Fields are copied into the existing current object rather than replacing it, so every
		// holder of that object sees the change. The plate is read from the fields again at this
		// point.
		CARINFO current = mApp.mCar_current;
		current.license = getLicense();
		current.brand_id = mCar.brand_id;
		current.brand = mCar.brand;
		current.category_id = mCar.category_id;
		current.category = mCar.category;
		current.gearbox = mCar.gearbox;
		current.displacement = mCar.displacement;
		current.license_date = mCar.license_date;
		current.capacity = mCar.capacity;
		current.miles = mCar.miles;
		current.configuration = mCar.configuration;
	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(mContext);
			// The dialog is created lazily and built again after each stop, because
			// stopProgressDialog clears the field.
			progressDialog.setMessage("正在保存...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
