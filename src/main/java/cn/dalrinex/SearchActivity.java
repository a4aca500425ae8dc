/*
 * Collects rental-car search filters (destination, pick-up and return time, price range, gearbox,
 * seat count, brand and car types) and turns them into a query string that is handed to
 * SearchResultActivity. The click handler updates the selection flags and button colours.
 * Destination and brand come back from child activities through onActivityResult. Dates and times
 * are edited in one bottom dialog of five NumberPickers: onValueChange writes the wheel values
 * into shared date strings, and the dialog's OK button formats them into the two time labels.
 * initTime must run before initTimePicker, because the wheels are seeded from the strings it
 * fills.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import constants.APP;

import java.util.Calendar;

import opt.APPTools;

import tools.UtilsTools;

/**
 * 高级搜索页面
 * */

public class SearchActivity extends Activity implements View.OnClickListener,NumberPicker.OnValueChangeListener{
	/**
	 * 通用成员变量
	 * */
	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;
	/**
	 * 界面成员变量
	 * */
	private TextView Tv_start, Tv_end, Tv_brand; //两个日历控件和车型品牌
	private EditText et_min, et_max;
	private TextView tv_gear_a,tv_gear_m,tv_gear_null; //自、手动和不限
	private TextView tv_cap_2,tv_cap_4,tv_cap_5,tv_cap_7,tv_cap_0; //4个座位选择及不限
	private TextView tv_type_eco,tv_type_nor,tv_type_lux,tv_type_suv,tv_type_bus,tv_type_null; //车型选择
	private String str_cap = ""; //座位数，空表示不限
	private int brand_id = -1;  // -1表示不限
	/**
	 * flag_start and flag_end turn true only when the dialog's OK sets that time, and checkTime
	 * can turn them false again; the search button needs both true or both false.
	 */
	private boolean flag_eco,flag_nor,flag_lux,flag_suv,flag_bus,flag_type_null,flag_gear_a,flag_gear_m,flag_start = false,flag_end = false;
	/**
	 * Both stay 0 until a destination is returned; initParams and the search button treat values
	 * of 1 or less as unset.
	 */
	private double lat , lon ;  //目的地坐标
	/**
	 * 时间相关
	 * */
	private String YY,YY_2,MM_1,DD_1,MM_2,DD_2,HH,MIN,HH_2,MIN_2;
	
	/**
	 * 滚轮控件
	 * */
	private int whichDialog; //0代表左时间，1代表右时间
	/**
	 * Title and OK button of the shared time dialog; the OK listener is replaced on every
	 * showMyTimePicker call.
	 */
	private TextView tv_dialog_title;  //时间dialog标题
	private Button btn_dialog_ok; //时间dialog确定按钮
	/**
	 * Wheel ranges are fixed in initTimePicker, except np3's maximum, which is recomputed whenever
	 * the month or year changes.
	 */
	private NumberPicker np1,np2,np3,np4,np5;    //年、月、日、时、分滚轮
	/**
	 * Built once in initTimePicker and reused for both the start time and the end time.
	 */
	private Dialog dialog;  	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initAcvitity, which looks up every view by id.
		setContentView(R.layout.activity_search);
		initAcvitity();
	}

	
	private void initAcvitity() {
		mContext = this;
		mApp = ((APP)this.getApplication());
		mQueue = Volley.newRequestQueue(mContext);

		 
		// These labels hold the formatted time text, which initParams and checkTime pass to
		// UtilsTools.String_to_Timestamp2.
		Tv_start = (TextView)findViewById(R.id.query_time_start);  //时间可选
		Tv_end = (TextView)findViewById(R.id.query_time_end);
		Tv_brand = (TextView)findViewById(R.id.query_brand); //车型品牌
		
		// The whole row layouts take the clicks, not just their labels, and all of them go to
		// onClick below.
		findViewById(R.id.query_place_layout).setOnClickListener(this);
		findViewById(R.id.query_time_start_layout).setOnClickListener(this);
		findViewById(R.id.query_time_end_layout).setOnClickListener(this);
		findViewById(R.id.query_brand_layout).setOnClickListener(this);
		
		findViewById(R.id.query_back).setOnClickListener(this);
		findViewById(R.id.query_ok).setOnClickListener(this);
		
		et_min = (EditText)findViewById(R.id.query_money_min);
		et_max = (EditText)findViewById(R.id.query_money_max);
		
		tv_gear_a = (TextView)findViewById(R.id.query_gearbox_auto);  //变速箱部分
		tv_gear_a.setOnClickListener(this);
		tv_gear_m = (TextView)findViewById(R.id.query_gearbox_man);  
		tv_gear_m.setOnClickListener(this);
		tv_gear_null = (TextView)findViewById(R.id.query_gearbox_null);  
		tv_gear_null.setOnClickListener(this);
		
		tv_cap_2 = (TextView)findViewById(R.id.query_2);  //座位部分
		tv_cap_2.setOnClickListener(this);
		tv_cap_4 = (TextView)findViewById(R.id.query_4);  
		tv_cap_4.setOnClickListener(this);
		tv_cap_5 = (TextView)findViewById(R.id.query_5);  
		tv_cap_5.setOnClickListener(this);
		tv_cap_7 = (TextView)findViewById(R.id.query_7);  
		tv_cap_7.setOnClickListener(this);
		tv_cap_0 = (TextView)findViewById(R.id.query_cap_null);  
		tv_cap_0.setOnClickListener(this);
		
		tv_type_eco = (TextView)findViewById(R.id.query_type_eco);  // 车型部分
		tv_type_eco.setOnClickListener(this);
		tv_type_nor = (TextView)findViewById(R.id.query_type_norm);  
		tv_type_nor.setOnClickListener(this);
		tv_type_lux = (TextView)findViewById(R.id.query_type_lux);  
		tv_type_lux.setOnClickListener(this);
		tv_type_suv = (TextView)findViewById(R.id.query_type_suv);  
		tv_type_suv.setOnClickListener(this);
		tv_type_bus = (TextView)findViewById(R.id.query_type_buss);  
		tv_type_bus.setOnClickListener(this);
		tv_type_null = (TextView)findViewById(R.id.query_type_null);  
		tv_type_null.setOnClickListener(this);
		
		// initTime fills YY, HH and MIN, which initTimePicker reads through Integer.valueOf, so
		// this order must stay.
		initTime();
		initTimePicker();

	}

	

	/**
	 * Dispatches every click registered in initAcvitity by view id; gearbox and seat choices are
	 * single-select, car types are multi-select.
	 */
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.query_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
			
		case R.id.query_place_layout:  //跳转到选择目的地
			Intent mIntent = new Intent(mContext,OwnerCarPlaceActivity.class);
			mIntent.putExtra("forSearch", true);
			// Request code 4120 is matched in onActivityResult, which reads lon, lat and address
			// from the result.
			startActivityForResult(mIntent, 4120);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;
			
		case R.id.query_time_start_layout:// 出发时间
			showMyTimePicker(0);
			break;
			
		case R.id.query_time_end_layout: // 结束时间
			showMyTimePicker(1);
			break;

		// The two gearbox flags are set so that at most one is true; both false means no gearbox
		// filter.
		case R.id.query_gearbox_man: // 手动变速箱
			flag_gear_a = false;
			flag_gear_m = true;
			changeGear(R.id.query_gearbox_man);
			break;
			
		case R.id.query_gearbox_auto: // 自动变速箱
			flag_gear_a = true;
			flag_gear_m = false;
			changeGear(R.id.query_gearbox_auto);
			break;
			
		case R.id.query_gearbox_null: // 不限制变速箱类型
			flag_gear_a = false;
			flag_gear_m = false;
			changeGear(R.id.query_gearbox_null);
			break;
			
		// The seat count is kept as the text sent to the server; the empty string set by the
		// "unlimited" button means no capacity filter.
		case R.id.query_2: // 座位
			str_cap = "2";
			changeCap(R.id.query_2);
			break;
		case R.id.query_4: // 座位
			str_cap = "4";
			changeCap(R.id.query_4);
			break;
		case R.id.query_5: // 座位
			str_cap = "5";
			changeCap(R.id.query_5);
			break;
		case R.id.query_7: // 座位
			str_cap = "7";
			changeCap(R.id.query_7);
			break;

		case R.id.query_cap_null: // 座位
			str_cap = "";
			changeCap(R.id.query_cap_null);
			break;
	//======================	车型是多选 ==========          
			
		case R.id.query_type_eco:
			// Tapping any type button removes the highlight from "unlimited" and then toggles that
			// type's flag and colours.
			tv_type_null.setBackgroundResource(R.drawable.button_o_small);
			tv_type_null.setTextColor(getResources().getColor(R.color.main));
			if (flag_eco) {
				flag_eco = false;
				tv_type_eco.setBackgroundResource(R.drawable.button_o_small);
				tv_type_eco.setTextColor(getResources().getColor(R.color.main));
			}else {
				flag_eco = true;
				tv_type_eco.setBackgroundResource(R.color.main);
				tv_type_eco.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.query_type_norm:
			tv_type_null.setBackgroundResource(R.drawable.button_o_small);
			tv_type_null.setTextColor(getResources().getColor(R.color.main));
			if (flag_nor) {
				flag_nor = false;
				tv_type_nor.setBackgroundResource(R.drawable.button_o_small);
				tv_type_nor.setTextColor(getResources().getColor(R.color.main));
			}else {
				flag_nor = true;
				tv_type_nor.setBackgroundResource(R.color.main);
				tv_type_nor.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.query_type_lux:
			tv_type_null.setBackgroundResource(R.drawable.button_o_small);
			tv_type_null.setTextColor(getResources().getColor(R.color.main));
			if (flag_lux) {
				flag_lux = false;
				tv_type_lux.setBackgroundResource(R.drawable.button_o_small);
				tv_type_lux.setTextColor(getResources().getColor(R.color.main));
			}else {
				flag_lux = true;
				tv_type_lux.setBackgroundResource(R.color.main);
				tv_type_lux.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.query_type_suv:
			tv_type_null.setBackgroundResource(R.drawable.button_o_small);
			tv_type_null.setTextColor(getResources().getColor(R.color.main));
			if (flag_suv) {
				flag_suv = false;
				tv_type_suv.setBackgroundResource(R.drawable.button_o_small);
				tv_type_suv.setTextColor(getResources().getColor(R.color.main));
			}else {
				flag_suv = true;
				tv_type_suv.setBackgroundResource(R.color.main);
				tv_type_suv.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.query_type_buss:
			tv_type_null.setBackgroundResource(R.drawable.button_o_small);
			tv_type_null.setTextColor(getResources().getColor(R.color.main));
			if (flag_bus) {
				flag_bus = false;
				tv_type_bus.setBackgroundResource(R.drawable.button_o_small);
				tv_type_bus.setTextColor(getResources().getColor(R.color.main));
			}else {
				flag_bus = true;
				tv_type_bus.setBackgroundResource(R.color.main);
				tv_type_bus.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		// "Unlimited" is highlighted and all five type flags are cleared, so initParams adds no
		// car_type.
		case R.id.query_type_null:
				tv_type_null.setBackgroundResource(R.color.main);
				tv_type_null.setTextColor(getResources().getColor(R.color.white));
				flag_eco = false;flag_nor = false;flag_lux = false;flag_suv = false;flag_bus = false;
				tv_type_eco.setBackgroundResource(R.drawable.button_o_small);
				tv_type_eco.setTextColor(getResources().getColor(R.color.main));
				tv_type_nor.setBackgroundResource(R.drawable.button_o_small);
				tv_type_nor.setTextColor(getResources().getColor(R.color.main));
				tv_type_lux.setBackgroundResource(R.drawable.button_o_small);
				tv_type_lux.setTextColor(getResources().getColor(R.color.main));
				tv_type_suv.setBackgroundResource(R.drawable.button_o_small);
				tv_type_suv.setTextColor(getResources().getColor(R.color.main));
				tv_type_bus.setBackgroundResource(R.drawable.button_o_small);
				tv_type_bus.setTextColor(getResources().getColor(R.color.main));
			break;
		
			
		case R.id.query_brand_layout:
			Intent mSelectIntent = new Intent(mContext,SelectCarActivity.class);
			mSelectIntent.putExtra("Flag", 4113);
			mSelectIntent.putExtra("FromSearch", true);
			// Request code 4113 is matched in onActivityResult, which reads brand_id and
			// brand_name.
			startActivityForResult(mSelectIntent, 4113);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;
	
			
		case R.id.query_ok:
			// A search is allowed with both times or with neither. A single chosen time shows
			// "start and end time must both be chosen".
			if ((flag_start&&flag_end)||(!flag_start&&!flag_end)) {
				// A null result means the price check failed and initParams has already shown the
				// message.
				String para = initParams();
				if (para != null) {
					Intent i = new Intent(mContext,SearchResultActivity.class);
					i.putExtra("param", para);
					// Coordinates go into the intent only when a destination was picked. Otherwise
					// SearchResultActivity gets the parameter string alone.
					if(lat>1&&lon>1){
						i.putExtra("lat", lat);
						i.putExtra("lon", lon);
					}
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				}
			}else {
				UtilsTools.MsgBox(mContext, "必须同时选择开始时间和结束时间");
			}

			break;

		default:
			break;
		}

	}
	/**
	 * 初始化查询参数
	 * */
	private String initParams() {
		// Builds the query by appending key=value pairs. For example, with no destination or
		// times, prices 100 to 300, automatic gearbox, 5 seats, and economy plus SUV chosen, it
		// yields
		// cityid=C&type=2&long=..&lat=..&start_price=100&end_price=300&gearbox=2&capacity=5&car_type=1|4.
		String para = "cityid="+mApp.PickedCityCode+"&type=2";
		// Without a picked destination, the coordinates come from mApp.mLocation.
		if (lon > 1 && lat > 1) {
			para += "&long="+lon;
			para += "&lat="+lat;
		}else {
			para += "&long="+mApp.mLocation.getLon();
			para += "&lat="+mApp.mLocation.getLat();
		}
		// Times are added only when both are set; onClick has already rejected the one-sided case.
		if (flag_start&&flag_end) {
			para += "&start_time="+UtilsTools.String_to_Timestamp2(Tv_start.getText().toString());
			para += "&end_time="+UtilsTools.String_to_Timestamp2(Tv_end.getText().toString());
		}
		String Str_min = et_min.getText().toString().trim();
		String Str_max = et_max.getText().toString().trim();
		// Two empty boxes give 0 and 0, which passes the check below and sends a range of 0 to 0.
		// A filled minimum of 100 with an empty maximum gives max 0 < 100 and is refused.
		int min = 0,max=0;
		// Empty price boxes count as 0. A price that is no int, e.g. too many digits, is refused
		// like a reversed range.
		try {
			if (Str_min.length() > 0) {
				min = Integer.valueOf(Str_min);
			}
			if (Str_max.length() > 0) {
				max = Integer.valueOf(Str_max);
			}
		} catch (NumberFormatException e) {
			UtilsTools.MsgBox(mContext, "您的金额设置无效，请重新设置");
			return null;
		}
		if (max >= min) {
			para += "&start_price="+min;
			para += "&end_price="+max;
		}else {
			UtilsTools.MsgBox(mContext, "您的金额设置无效，请重新设置");
			return null;
		}
		
		// The gearbox code is 2 for automatic and 1 for manual; onClick never sets both flags.
		if (flag_gear_a) {
			para += "&gearbox=2";
		}
		if (flag_gear_m) {
			para += "&gearbox=1";
		}
		if (str_cap.length() > 0) {
			para += "&capacity="+str_cap;
		}
		if (brand_id != -1) {
			para += "&brand="+brand_id;
		}
		// Type codes 1 to 5 are joined with a trailing "|", which is then cut off; economy and
		// luxury give "1|3|" and then "1|3". With no type chosen the string is empty and car_type
		// is left out.
		String type = "";
		if (flag_eco) {
			type += "1|";
		}
		if (flag_nor) {
			type += "2|";
		}
		if (flag_lux) {
			type += "3|";
		}
		if (flag_suv) {
			type += "4|";
		}
		if (flag_bus) {
			type += "5|";
		}
		if (type.length() > 1) {
			type = type.substring(0,type.length()-1);
			para += "&car_type="+type;
		}
		return para;
	}


	/**
	 * 初始化变速箱Select
	 * */
	private void changeGear(int i) {
		// Resets all three gearbox buttons to white with main-colour text, then inverts the one
		// whose id was passed. The id must belong to a TextView because of the cast.
		tv_gear_a.setBackgroundResource(R.color.white);
		tv_gear_a.setTextColor(getResources().getColor(R.color.main));
		tv_gear_m.setBackgroundResource(R.color.white);
		tv_gear_m.setTextColor(getResources().getColor(R.color.main));
		tv_gear_null.setBackgroundResource(R.color.white);
		tv_gear_null.setTextColor(getResources().getColor(R.color.main));
		findViewById(i).setBackgroundResource(R.color.main);
		((TextView)findViewById(i)).setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * 初始化 座位Select
	 * */
	private void changeCap(int i) {
		// Same scheme as changeGear for the five seat buttons: reset all of them, then highlight
		// the chosen id.
		tv_cap_2.setBackgroundResource(R.color.white);
		tv_cap_2.setTextColor(getResources().getColor(R.color.main));
		tv_cap_4.setBackgroundResource(R.color.white);
		tv_cap_4.setTextColor(getResources().getColor(R.color.main));
		tv_cap_5.setBackgroundResource(R.color.white);
		tv_cap_5.setTextColor(getResources().getColor(R.color.main));
		tv_cap_7.setBackgroundResource(R.color.white);
		tv_cap_7.setTextColor(getResources().getColor(R.color.main));
		tv_cap_0.setBackgroundResource(R.color.white);
		tv_cap_0.setTextColor(getResources().getColor(R.color.main));
		findViewById(i).setBackgroundResource(R.color.main);
		((TextView)findViewById(i)).setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * 初始化时间
	 * */
	private void initTime(){
		// Time gives the current hour and minute, and Calendar gives the dates.
		Time t = new Time();t.setToNow(); //当前时间
		Calendar cal = Calendar.getInstance();
		YY = cal.get(Calendar.YEAR)+"";
		// Calendar.MONTH counts from 0, hence the +1. The stored strings are unpadded, such as
		// "3", until the dialog's OK pads them.
		MM_1 =(cal.get(Calendar.MONTH)+1)+"";
		DD_1 =cal.get(Calendar.DATE)+"";
		// add rolls over month and year, so 31 December gives 1 January of the next year in YY_2,
		// MM_2 and DD_2.
		cal.add(Calendar.DATE, 1);
		YY_2 = cal.get(Calendar.YEAR)+"";
		MM_2 =(cal.get(Calendar.MONTH)+1)+"";
		DD_2 =cal.get(Calendar.DATE)+"";  //取+1天的日期
		// The default hour is one past the current hour, and the minute is the current one.
		HH = (t.hour+1)+"" ;//取+1小时的时间
		MIN = (t.minute)+"" ;//分钟
	}
	
	
	/**
	 * 准备滚轮时间dialog
	 * */
	private View mDialogview;
	private void initTimePicker() {
		View mDialogview = LayoutInflater.from(this).inflate(R.layout.mdialog_timepicker,null);
		// The dialog is stretched to the full display width and anchored at the bottom of the
		// window.
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		tv_dialog_title = ((TextView)mDialogview.findViewById(R.id.time_pick_title));
		btn_dialog_ok = ((Button)mDialogview.findViewById(R.id.time_pick_ok));
		dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		
		
		// Only hour and minute values are set here. Year, month and day are pushed into the wheels
		// each time showMyTimePicker opens the dialog.
		np1 = (NumberPicker)mDialogview.findViewById(R.id.np1);
		np2 = (NumberPicker)mDialogview.findViewById(R.id.np2);
		np3 = (NumberPicker)mDialogview.findViewById(R.id.np3);
		np4 = (NumberPicker)mDialogview.findViewById(R.id.np4);
		np5 = (NumberPicker)mDialogview.findViewById(R.id.np5);
		//禁止滚轮内的输入框获取焦点
		np1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np4.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np5.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The year wheel holds the current year and the next, so a span can run into January.
		np1.setMaxValue(Integer.valueOf(YY)+1);
		np1.setMinValue(Integer.valueOf(YY));
		np2.setMaxValue(12);
		np2.setMinValue(1);
		np3.setMaxValue(31);
		np3.setMinValue(1);
		np4.setMaxValue(23);
		np4.setMinValue(0);
		np4.setValue(Integer.valueOf(HH));
		np5.setMaxValue(59);
		np5.setMinValue(0);
		np5.setValue(Integer.valueOf(MIN));
		np1.setOnValueChangedListener(this); //设置改变监听器
		np2.setOnValueChangedListener(this); //设置改变监听器
		np3.setOnValueChangedListener(this); //设置改变监听器
		np4.setOnValueChangedListener(this); //设置改变监听器
		np5.setOnValueChangedListener(this); //设置改变监听器
	}
	
	
	
	/**
	 * 展示自定义时间，参数0展示开始时间，1展示结束时间
	 * */
	private void showMyTimePicker(final int i) {
		// whichDialog tells onValueChange whether the wheels write the start fields or the end
		// fields.
		whichDialog = i;
		Calendar cal = Calendar.getInstance();
		if (i == 0) {
			tv_dialog_title.setText("选择开始时间");
			np1.setValue(Integer.valueOf(YY));
			np2.setValue(Integer.valueOf(MM_1));
			np3.setValue(Integer.valueOf(DD_1));
			// The calendar is set to the date being shown so the day wheel matches that month's
			// length; February of a leap year gives 29.
			cal.set(Integer.valueOf(YY), Integer.valueOf(MM_1)-1, Integer.valueOf(DD_1));
		}else {
			tv_dialog_title.setText("选择结束时间");
			np1.setValue(Integer.valueOf(YY_2));
			np2.setValue(Integer.valueOf(MM_2));
			np3.setValue(Integer.valueOf(DD_2));
			cal.set(Integer.valueOf(YY_2), Integer.valueOf(MM_2)-1, Integer.valueOf(DD_2));
		}
		np3.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH)); //设置maxvalue
		dialog.show();
		

		// The listener captures i, so this OK press updates the dialog that was opened last.
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// the day as the wheel shows it: a shorter month clamps it without a change event
				if (i == 0) {
					DD_1 = np3.getValue()+"";
				}else {
					DD_2 = np3.getValue()+"";
				}
				// All date fields are zero-padded, whichever dialog is open, so the labels read
				// like 03月05日09:07. HH and MIN are shared, so both labels use the hour and minute
				// currently held.
				if (MM_1.length()==1) {
					MM_1="0"+MM_1;
				}
				if (MM_2.length()==1) {
					MM_2="0"+MM_2;
				}
				if (DD_1.length()==1) {
					DD_1="0"+DD_1;
				}
				if (DD_2.length()==1) {
					DD_2="0"+DD_2;
				}
				if(HH.length()==1){
					HH = "0"+HH;
				}
				if(MIN.length()==1){
					MIN = "0"+MIN;
				}
				// Confirming the start marks it set, writes its label, and moves the default end
				// date to one day after the chosen start.
				if (i == 0) {
					flag_start = true;
					Tv_start.setTextColor(getResources().getColor(R.color.black));
					Tv_start.setText(YY+"年"+MM_1+"月"+DD_1+"日"+HH+":"+MIN);
					//=================================1天后==========================
					Calendar cal = Calendar.getInstance();
					// The end takes its own year, so a start of 31 Dec gives an end of 1 Jan of the
					// next year.
					cal.set(Integer.valueOf(YY), Integer.valueOf(MM_1)-1, Integer.valueOf(DD_1)); // 设置为所选开始日期
					// For example, a start of 28 February in a non-leap year gives an end date of
					// 1 March.
					cal.add(Calendar.DATE, 1);
					YY_2 = cal.get(Calendar.YEAR)+"";
					MM_2 = (cal.get(Calendar.MONTH) + 1)+"";
					DD_2 = cal.get(Calendar.DAY_OF_MONTH)+"";
					// The span is checked only once both ends are set; a failed check clears one
					// label and its flag.
					if(flag_start&&flag_end){
						checkTime();
					}
				}else {
					flag_end = true;
					Tv_end.setTextColor(getResources().getColor(R.color.black));
					// The end label uses YY_2, MM_2 and DD_2, which either come from the wheels or
					// were derived from the start.
					Tv_end.setText(YY_2+"年"+MM_2+"月"+DD_2+"日"+HH+":"+MIN);
					if(flag_start&&flag_end){
						checkTime();
					}
				}
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Turns the result code of APPTools.checkTime into an action. Codes 0 and 4 accept. Codes 1
	 * and 5 reset the start, and codes 2 and 3 reset the end, each with a message. Any other code
	 * changes nothing.
	 */
	private boolean checkTime() {
		boolean flag = false;
		String start = UtilsTools.String_to_Timestamp2(Tv_start.getText().toString());
		String end = UtilsTools.String_to_Timestamp2(Tv_end.getText().toString());
		switch (APPTools.checkTime(start, end)) {
		case 0:
		case 4:
			flag = true;
			break;
		case 1:
			Tv_start.setText("设定取车时间");
			// Clearing the flag makes the search button refuse until this time is chosen again.
			flag_start = false;
			UtilsTools.MsgBox(mContext, "租车时间不可早于当前时间，请重新选择。");
			break;
		case 2:
			Tv_end.setText("设定还车时间");
			flag_end = false;
			UtilsTools.MsgBox(mContext, "还车时间不可早于租车时间，请重新选择");
			break;
		case 3:
			Tv_end.setText("设定还车时间");
			flag_end = false;
			UtilsTools.MsgBox(mContext, "租车时间不可短于4小时，请重新选择。");
			break;
		case 5:
			Tv_start.setText("设定取车时间");
			flag_start = false;
			UtilsTools.MsgBox(mContext, "取车时间需限定在即日起30天以内，请重新选择。");
			break;

		default:
			break;
		}
		return flag;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 4113:
			if (resultCode == 8192) {
				// Without a brand_id extra the id falls back to -1, which initParams treats as no
				// brand filter.
				brand_id = data.getIntExtra("brand_id", -1);
				Tv_brand.setTextColor(getResources().getColor(R.color.black));
				Tv_brand.setText(data.getStringExtra("brand_name"));
			}
			break;
		case 4120:
			if (resultCode == 8192) {
				// A default of 0 keeps the coordinates under the >1 threshold, so a result without
				// them still counts as no destination.
				lon = data.getDoubleExtra("lon", 0);
				lat = data.getDoubleExtra("lat", 0);
				((TextView)findViewById(R.id.query_place)).setText(data.getStringExtra("address"));
				((TextView)findViewById(R.id.query_place)).setTextColor(getResources().getColor(R.color.black));
			} 
			break;

		default:
			break;
		}
	}


	/**
	 * arg0 is the wheel that moved and arg2 its new value; the value is stored in the start fields
	 * or the end fields according to whichDialog.
	 */
	public void onValueChange(NumberPicker arg0, int arg1, int arg2) {
		switch (arg0.getId()) {
		case R.id.np1:
			if (whichDialog == 0) {
				YY = arg2+"";
			}else {
				YY_2 = arg2+"";
			}
			int yy = arg2;
			// Leap years are those divisible by 4 but not by 100, or divisible by 400. Only
			// February changes the day limit here; other months keep the limit set by the month
			// wheel.
			if ((yy % 4 == 0 && yy % 100 != 0) || (yy % 400 == 0)) { // 判断是否是闰年
				if (np2.getValue() == 2) {
					np3.setMaxValue(29);
				}
			}else{
				if (np2.getValue() == 2) {
					np3.setMaxValue(28);
				}
			}
			break;

		case R.id.np2:
			// Sets how many days the chosen month has. The year comes from the year wheel, np1.
			if (arg2 == 2) { // arg2为所选月份
				int year = np1.getValue();
				if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) { // 判断是否是闰年
					np3.setMaxValue(29);
				} else {
					np3.setMaxValue(28);
				}
			} else {
				// April, June, September and November get 30 days; every other month except
				// February gets 31.
				if (arg2 == 4 || arg2 == 6 || arg2 == 9 || arg2 == 11) {
					np3.setMaxValue(30);
				} else {
					np3.setMaxValue(31);
				}
			}
			if (whichDialog == 0) {
				MM_1 = arg2+"";
			}else {
				MM_2 = arg2+"";
			}
			break;

		case R.id.np3:
			if (whichDialog == 0) {
				DD_1 = arg2+"";
			}else {
				DD_2 = arg2+"";
			}
			break;
		case R.id.np4: // 小时
			// Hour and minute are not split by whichDialog, so a change here affects both the
			// start and the end text.
			HH =arg2+"";
			break;
		case R.id.np5: // 分钟
			MIN =arg2+"";
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Uses the same slide animation as the back button in onClick.
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}

	

}
