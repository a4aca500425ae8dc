/*
 * Lets the user pick a rental start and end date-time for the car held in the application object,
 * asks a server to quote the fee, and submits a rental order. onCreate builds the views, seeds the
 * date fields (start today, end tomorrow, hour one ahead of now) and builds one bottom dialog of
 * five number pickers that serves both ends. Picker scrolls are written into shared string fields
 * by onValueChange, the dialog's confirm button formats them into the start or end label, and once
 * both ends are set checkTime validates the span and API_get_money quotes it. The submit button
 * sends the order only while both flags are set.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 *  发送租车申请
 * 
 */

public class SendRequestActivity extends Activity implements NumberPicker.OnValueChangeListener, View.OnClickListener
{
	private Context mContext;
	private APP mApp;
	private TextView Tv_start,Tv_end,Tv_time,Tv_money;
	private CustomProgressDialog progressDialog = null;

	/**
	 * Set only by API_get_money and read later by the order request's getParams, so the order
	 * carries the span from the last quote.
	 */
	private String start_time,end_time;
	/**
	 * Parts ending in _1 (and YY) belong to the start, parts ending in _2 to the end; HH and MIN
	 * are shared by both ends and are zero-padded only when a dialog is confirmed.
	 */
	private String MM_1,MM_2,DD_1,DD_2,HH,MIN,YY,YY_2;		//时间
	
	private RequestQueue mQueue;
	private TextView tv_dialog_title;
	private Button btn_dialog_ok;
	private NumberPicker np1,np2,np3,np4,np5;
	private Dialog dialog ;
	/**
	 * 0 while the start is being edited, 1 for the end; set by showMyTimePicker and read by
	 * onValueChange to route edits.
	 */
	private int whichDialog;

	/**
	 * Each flag is true once its end has been confirmed and is cleared when checkTime rejects that
	 * end; quoting and submitting need both.
	 */
	private boolean flag_start = false;
	private boolean flag_end = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_request);
	
		mContext = this;
		mApp = (APP)getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		
		// initTime must run before initTimePicker, which parses YY, HH and MIN to set the picker
		// ranges and values.
		initView();
		initTime();
		initTimePicker();
	}
	/**
	 * 初始化view
	 */
	private void initView() 
	{
		Tv_start = (TextView)findViewById(R.id.send_start);
		Tv_end = (TextView)findViewById(R.id.send_end);
		Tv_time = (TextView)findViewById(R.id.send_time);
		Tv_money = (TextView)findViewById(R.id.send_money);
		
		findViewById(R.id.send_back).setOnClickListener(this);
		findViewById(R.id.send_ok).setOnClickListener(this);
		Tv_start.setOnClickListener(this);Tv_end.setOnClickListener(this);
		
		// Shows only the first two and last two characters of the license, e.g. "京A12345" becomes
		// "京A****45".
		String lic = mApp.mCar_current.license;
		((TextView)findViewById(R.id.send_car_info)).setText(mApp.mCar_current.brand+"  "+mApp.mCar_current.category+"  "
				+lic.substring(0, 2)+"****"+lic.substring(lic.length()-2));
	}
	/**
	 * 初始化时间
	 */
	private void initTime()
	{
		Time t=new Time();
		t.setToNow(); // 取得系统时间。  
		Calendar  cal=Calendar.getInstance();
		
		YY = cal.get(Calendar.YEAR)+"";
		MM_1 = (cal.get(Calendar.MONTH)+1)+"";
		DD_1 = cal.get(Calendar.DAY_OF_MONTH)+"";
		
		// Adding one day lets Calendar roll the month and year, so the last day of December yields
		// the first of January of the next year.
		cal.add(Calendar.DATE, 1);
		YY_2 = cal.get(Calendar.YEAR)+"";
		MM_2 = (cal.get(Calendar.MONTH)+1)+"";
		DD_2 = cal.get(Calendar.DAY_OF_MONTH)+"";
		
		// Default hour is one past the current hour, e.g. at 14:37 the pickers start at 15 and 37.
		HH = (t.hour+1)+"";		//小时
		MIN = t.minute+"";		//分钟
	}
	/**
	 * 初始化时间日期选择器
	 */
	private void initTimePicker() 
	{
		// Built once and reused for both ends; the minimum width makes the dialog span the
		// display.
		View mDialogview = LayoutInflater.from(this).inflate(R.layout.mdialog_timepicker, null);
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		
		tv_dialog_title = (TextView)mDialogview.findViewById(R.id.time_pick_title);
		btn_dialog_ok = (Button)mDialogview.findViewById(R.id.time_pick_ok);
		
		dialog = new Dialog(mContext,R.style.Dialog_Fullscreen);
		
		dialog.setContentView(mDialogview);
		dialog.getWindow().setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置 
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
	    
		np1 = (NumberPicker) mDialogview.findViewById( R.id.np1 );
		np2 = (NumberPicker) mDialogview.findViewById( R.id.np2 );
		np3 = (NumberPicker) mDialogview.findViewById( R.id.np3 );
		np4 = (NumberPicker) mDialogview.findViewById( R.id.np4 );
		np5 = (NumberPicker) mDialogview.findViewById( R.id.np5 );
 
		 // Blocking descendant focus keeps each picker's inner text field from taking focus, so
		 // values change by scrolling.
		 np1.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		 np2.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		 np3.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		 np4.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		 np5.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
		 
		 // The year picker holds the current year and the next, so a span can run into January.
		 np1.setMaxValue(Integer.valueOf(YY)+1);	np1.setMinValue(Integer.valueOf(YY));
		 // The day limit of 31 here is narrowed per month by showMyTimePicker and onValueChange.
		 np2.setMaxValue(12);	np2.setMinValue(1); 
		 np3.setMaxValue(31);	np3.setMinValue(1);
		 np4.setMaxValue(23);	np4.setMinValue(0);		//小时
		 // Hour and minute are set only here; later openings keep whatever HH and MIN the user
		 // last scrolled to.
		 np4.setValue(Integer.valueOf(HH));
		 np5.setMaxValue(59);	np5.setMinValue(0);				//分钟
		 np5.setValue(Integer.valueOf(MIN));
		 
		 np1.setOnValueChangedListener(this);
		 np2.setOnValueChangedListener(this);
		 np3.setOnValueChangedListener(this);
		 np4.setOnValueChangedListener(this);
		 np5.setOnValueChangedListener(this);
	}
	/**
	 * 展示自己的时间选择器
	 * @param i	0:起租时间	1:归还时间
	 */
	private void showMyTimePicker( final int i ) 
	{
		whichDialog = i;
		Calendar cal = Calendar.getInstance();
		
		if( i == 0 )
		{
			tv_dialog_title.setText("选择开始时间");
			// Year, month and day are reloaded from the chosen end's fields on each opening; hour
			// and minute are left as they are.
			np1.setValue(Integer.valueOf(YY));
			np2.setValue(Integer.valueOf(MM_1));
			np3.setValue(Integer.valueOf(DD_1));
			
			cal.set(Integer.valueOf(YY),Integer.valueOf(MM_1)-1,Integer.valueOf(DD_1));
		}
		else
		{
			tv_dialog_title.setText("选择结束时间");
			np1.setValue(Integer.valueOf(YY_2));
			np2.setValue(Integer.valueOf(MM_2));
			np3.setValue(Integer.valueOf(DD_2));
			
			cal.set(Integer.valueOf(YY_2),Integer.valueOf(MM_2)-1,Integer.valueOf(DD_2));
		}
		// Setting cal to the shown month makes getActualMaximum return its length, e.g. 30 for
		// April or 29 for February of a leap year.
		int maxDate = cal.getActualMaximum(Calendar.DATE);   
		np3.setMaxValue(maxDate);
		
		dialog.show();//显示 
		// Each opening replaces the previous listener, and the captured i tells the confirm
		// handler which end it saves.
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// the day as the picker shows it: a shorter month clamps it without a change event
				if( i == 0 )
					DD_1 = np3.getValue()+"";
				else
					DD_2 = np3.getValue()+"";
				//修正时间格式
				if( MM_1.length() == 1 )
					MM_1 = "0"+MM_1;
				// Together with the MM_1 check above, every part gets a leading zero, so a label
				// reads like 05月09日08:05.
				if( MM_2.length() == 1 )
					MM_2 = "0"+MM_2;
				if( DD_1.length() == 1 )
					DD_1 = "0"+DD_1;
				if( DD_2.length() == 1 )
					DD_2 = "0"+DD_2;
				if( HH.length() == 1 )
					HH = "0"+HH;
				if( MIN.length() == 1 )
					MIN = "0"+MIN;
				if( i == 0 )
				{
					flag_start = true;
					Tv_start.setText(YY+"年"+MM_1+"月"+DD_1+"日"+HH+":"+MIN);
					
					//自动结束的时间变为+1天那天的时间
					Calendar  cal=Calendar.getInstance();
					// Moves the end date to the day after the chosen start without changing the
					// end label, so the next end dialog opens there; a start on the last day of a
					// 30-day month gives day 1 of the next month.
					cal.set(Integer.valueOf(YY),Integer.valueOf(MM_1)-1,Integer.valueOf(DD_1));
					cal.add(Calendar.DATE, 1);
					YY_2 = cal.get(Calendar.YEAR)+"";
					MM_2 = (cal.get(Calendar.MONTH)+1)+"";
					DD_2 = cal.get(Calendar.DAY_OF_MONTH)+"";
					// The quote and duration are recomputed only when both ends have been
					// confirmed.
					if( flag_start && flag_end )
					{
						if( checkTime() )
						{
							API_get_money();	//服务器计算
							
							// Duration comes from the two label texts and is turned into a day
							// count string by UtilsTools.
							long expan = UtilsTools.getDataExplan(Tv_start.getText().toString(),Tv_end.getText().toString());
							Tv_time.setText(UtilsTools.miSecondToDay(expan));
						}
						else
						{
							// When checkTime rejects the span, money and duration are shown as
							// zero.
							Tv_money.setText( "0" +" 元");
							Tv_time.setText("0" +" 天");
						}
					}
				}
				else
				{
					flag_end = true;
					// Uses HH and MIN as they are now; the start label keeps the hour and minute
					// it had when it was confirmed.
					Tv_end.setText(YY_2+"年"+MM_2+"月"+DD_2+"日"+HH+":"+MIN);
					if( flag_start && flag_end )
					{
						if( checkTime() )
						{
							API_get_money();	//服务器计算
							
							long expan = UtilsTools.getDataExplan(Tv_start.getText().toString(),Tv_end.getText().toString());
							Tv_time.setText(UtilsTools.miSecondToDay(expan));
						}
						else
						{
							Tv_money.setText( "0" +" 元");
							Tv_time.setText("0" +" 天");
						}
					}
				}
				// Dismissed on every path, after the labels are updated.
				dialog.dismiss();
			}
		});
		
	}
	/**
	 * 判断租车时间合法性：
	 * 	1、start time >= 当前时间
	 * 	2、start time <= 当前时间+30天
	 * 	3、start time <= end time
	 */
	private boolean checkTime()
	{
		boolean returnflag = false;
		String startString = UtilsTools.String_to_Timestamp2(Tv_start.getText().toString());
		String endString = UtilsTools.String_to_Timestamp2(Tv_end.getText().toString());
		// Both labels are turned into timestamp strings and APPTools.checkTime returns a code: 0
		// and 4 accept, 1 and 5 reset the start, 2 and 3 reset the end.
		int returnInt = APPTools.checkTime( startString , endString );
		switch (returnInt) 
		{
			case 0:
				returnflag = true;
				break;
			// Clearing the flag and restoring the prompt text forces a new pick before another
			// quote or submission.
			case 1:			Tv_start.setText("设定取车时间");	flag_start = false;
				UtilsTools.MsgBox(mContext, "租车时间不可早于当前时间，请重新选择。");
				break;
			case 2:			Tv_end.setText("设定还车时间");	flag_end = false;
				UtilsTools.MsgBox(mContext, "还车时间不可早于租车时间，请重新选择");
				break;
			case 3:			Tv_end.setText("设定还车时间");	flag_end = false;
				UtilsTools.MsgBox(mContext, "租车时间不可短于4小时，请重新选择。");
				break;
			case 4:
				returnflag = true;
				break;
			case 5:			Tv_start.setText("设定取车时间");	flag_start = false;
				UtilsTools.MsgBox(mContext, "取车时间需限定在即日起30天以内，请重新选择。");
				break;
			// Any other code returns false with no message and leaves both flags as they were.
			default:
				break;
		}
		return returnflag;
	}
	@Override
	public void onClick(View arg0) 
	{
		switch (arg0.getId()) 
		{
			case R.id.send_back:
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			case R.id.send_start:
				showMyTimePicker(0);
				break;
			case R.id.send_end:
				showMyTimePicker(1);
				break;
			case R.id.send_ok:
				// The order uses start_time and end_time from the last quote rather than rereading
				// the labels.
				if( flag_start && flag_end )
					API_order_apply();
				else
					UtilsTools.MsgBox(mContext, "请选择时间");
				break;
			default:
				break;
		}
	}
	/**
	 * 服务器算出此次租车的费用
	 */
	private void API_get_money()
	{
		// Stored in fields so API_order_apply sends the same timestamps that were quoted.
		start_time = UtilsTools.String_to_Timestamp2(Tv_start.getText().toString());
		end_time = UtilsTools.String_to_Timestamp2(Tv_end.getText().toString());
		
		// GET request carrying the car id and both timestamps in the query string.
		StringRequest stringRequest = new StringRequest(Request.Method.GET,SysConfig.APIhost
				+"/order/generatefee?cid="+mApp.mCar_current.cid+"&start_time="
				+start_time+"&end_time="+end_time,new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String response) 
			{
				Log.i("generatefee", response);
				// Success is detected by the substring "fee" in the body, then rent_fee is shown;
				// otherwise the server's errormsg is shown. JSON errors are only printed.
				if( response.contains("fee") )
				{
					try 
					{
						JSONObject j = new JSONObject(response);
						Tv_money.setText( j.getString("rent_fee") +" 元");
					} catch (JSONException e) {e.printStackTrace();}
				}
				else
				{
					try 
					{
						JSONObject j = new JSONObject(response);
						String msg = j.getString("errormsg");
						UtilsTools.MsgBox(mContext, msg);
					} catch (JSONException e) {e.printStackTrace();}
				}
			}
		}, null);
		mQueue.add(stringRequest);
		
	}
	
	/**
	 * 向服务器发送租赁申请
	 */
	private void API_order_apply()
	{
		// Disables the submit button while the request is in flight so a second tap cannot send a
		// second order. The response and error handlers enable it again.
		findViewById(R.id.send_ok).setEnabled(false);
		
		// POST to the order endpoint; the form body comes from getParams below.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,SysConfig.APIhost+"/order/initiate",new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("apply", "API_order_apply  response　" + response);
				findViewById(R.id.send_ok).setEnabled(true);
				// Success is detected by the substring "succ"; the result code lets the calling
				// activity know an order was sent.
				if( response.contains("succ") )
				{
					UtilsTools.MsgBox(mContext, "已发送申请");
					setResult(8192);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				else
				{
					try 
					{
						JSONObject j = new JSONObject(response);
						String msg = j.getString("errormsg");
						UtilsTools.MsgBox(mContext, msg);
					} catch (JSONException e) {e.printStackTrace();}
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
				findViewById(R.id.send_ok).setEnabled(true);
			}
		}){
		@Override
		protected Map<String, String> getParams() throws AuthFailureError {

			// Volley calls this when building the body, so the values are read from the
			// application object and fields at send time.
			Map<String, String> map = new HashMap<String, String>();

			map.put("uid", mApp.mUser.uid);
			
			map.put("long",mApp.mLocation.lon+"");
			map.put("lat",mApp.mLocation.lat+"");
			
			map.put("stime", start_time);
			map.put("etime", end_time);
			
			map.put("cid", mApp.mCar_current.cid);
			// owner_id is the car's uid, sent alongside the requesting user's uid.
			map.put("owner_id", mApp.mCar_current.uid);
			return map;
		}

	};
	mQueue.add(stringRequest);
	}

	@Override
	public void onValueChange(NumberPicker arg0, int arg1, int arg2) 
	{
		switch (arg0.getId()) 
		{
			case R.id.np1:
				if( whichDialog == 0 )
					YY = arg2+"";
				else
					YY_2 = arg2+"";
				//判断是否闰年，改变
				int year1 = arg2;
				// Leap rule: divisible by 4 but not 100, or divisible by 400; e.g. 2000 gives 29
				// days and 2100 gives 28. Only a February month changes the day limit here.
				if( year1%4==0 && year1%100!=0 || year1%400==0 )
				{
					if(np2.getValue() == 2 )
						np3.setMaxValue(29);
				}
				else
				{
					if(np2.getValue() == 2 )
						np3.setMaxValue(28);
				}
				break;
			case R.id.np2:
				//判断是否闰年，改变
				if( arg2 == 2 )
				{
					// For February the leap check uses the year picker's current value.
					int year = np1.getValue();
					if( year%4==0 && year%100!=0 || year%400==0 )
						np3.setMaxValue(29);
					else
						np3.setMaxValue(28);
				}
				else if( arg2==4 || arg2==6 || arg2==9 || arg2==11 )
					np3.setMaxValue(30);
				else
					np3.setMaxValue(31);
				// whichDialog decides whether the year, month and day edits go to the start fields
				// (0) or the end fields (1). Hour and minute are shared.
				if( whichDialog == 0 )
					MM_1 = arg2+"";
				else
					MM_2 = arg2+"";
				break;
			case R.id.np3:
				if( whichDialog == 0 )
					DD_1 = arg2+"";
				else
					DD_2 = arg2+"";
				break;
			case R.id.np4:
				// Hour and minute go to the shared fields whichever end is being edited.
				HH = arg2+"";
				break;
			case R.id.np5:
				MIN = arg2+"";
				break;
			default:
				break;
		}

	}
	@Override
	public void onBackPressed()
	{
		// Back press closes with the same slide animation as the back button.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
}
