/*
 * Shows the signed-in user's balances and default withdrawal card, and lets the user withdraw
 * money. Each onResume calls initData, which shows a progress dialog and sends two Volley GETs at
 * once: the finance request fills mFinInfo and the amount labels, and the bank-list request fills
 * mCardList and sets defaultCard through initCard. The buttons open the card list or add-card
 * screen, the two record screens, a note on frozen funds, or the withdraw dialog. A withdrawal
 * stores the typed amount and password in fields that the POST's getParams reads, and on success a
 * message to mHandler closes the dialog and reloads both requests.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

import entity.CARD;
import entity.FINANCE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class UserFinanceActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private APP mApp;
	private Context mContext;
	private RequestQueue mQueue;
	private FINANCE mFinInfo;

	private ArrayList<CARD> mCardList;
	/**
	 * Index into mCardList of the first card flagged isdefault == 1, or -1 when no card has the
	 * flag or the list has not arrived yet. initCard resets it on each load, and both the withdraw
	 * dialog and getParams index mCardList by it.
	 */
	private int defaultCard = -1;

	/**
	 * Set only by ShowWithdrawDialog. The cancel button and the success branch of mHandler dismiss
	 * it.
	 */
	private Dialog dialog = null;
	
	/**
	 * The dialog's OK button sets these and the withdraw request's getParams reads them later, so
	 * they keep the last typed values until cancel clears them.
	 */
	private String  inputMoney = null;
	private String  inputPassword = null;

	/**
	 * Kept null whenever the dialog is not showing, because stopProgressDialog drops it and
	 * startProgressDialog then builds a new one for each load.
	 */
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_finance);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);

		findViewById(R.id.user_fin_cash).setOnClickListener(this);
		findViewById(R.id.user_fin_bind_card).setOnClickListener(this);
		findViewById(R.id.user_fin_cash_record).setOnClickListener(this);
		findViewById(R.id.user_fin_deal_record).setOnClickListener(this);
		findViewById(R.id.user_fin_back).setOnClickListener(this);
		findViewById(R.id.user_fin_frozen).setOnClickListener(this);
	}

	/**
	 * Called from onResume and again after a successful withdrawal, so returning from the card
	 * screens refreshes the page. The two requests run in parallel and can answer in either order.
	 * Only the finance request closes the progress dialog.
	 */
	private void initData() {
		startProgressDialog();
		API_user_finance();
		API_user_userbanklist();
	}

	private void API_user_userbanklist() {

		// GET keyed by the user's uid. The response replaces mCardList as a whole and initCard
		// recomputes defaultCard, so a default changed on another screen shows up on the next
		// onResume.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/userbanklist?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						mCardList = APPTools.getCardList(response);
						initCard();
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure, mCardList and defaultCard keep the values from the previous
						// load.
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * On success this fills mFinInfo, whose amounts initView shows. If parsing fails, the
	 * server's errormsg is shown when the body has one.
	 */
	private void API_user_finance() {

		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/user/finance?uid=" + mApp.mUser.uid,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// The dialog is stopped before parsing so it never stays up on a bad body;
						// the error listener stops it too.
						stopProgressDialog();
						mFinInfo = APPTools.getFinanceInfo(response);
						if (mFinInfo != null) {
							initView();
						} else {
							try {
								JSONObject jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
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
						stopProgressDialog();
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * Shows the mFinInfo strings as returned. The frozen and available amounts get a currency
	 * suffix; the total is shown without one.
	 */
	private void initView() {
		((TextView) findViewById(R.id.user_fin_sum)).setText(mFinInfo.allbalance);
		((TextView) findViewById(R.id.user_fin_frozen)).setText(mFinInfo.frozen
				+ " 元  ");
		((TextView) findViewById(R.id.user_fin_avali)).setText(mFinInfo.balance
				+ " 元 ");
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.user_fin_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_fin_frozen:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("如果您是约客：\n您租车的违章押金将进行冻结，用于处理事故及违章产生的费用，如无违章及其他意外违章押金将会在28天后解冻并返回您的账户可提现余额，届时您可进行提现。\n\n如果您是车主：\n您的租车收益将在订单完成的24小时后自动解冻")
			.setPositiveButton("我知道了", null)
			.show();
			break;
		case R.id.user_fin_bind_card:
			// mCardList is null until the bank-list request answers. A tap before then, or with an
			// empty list, therefore opens the add-card screen. Otherwise the whole list goes to
			// the card list screen as a Serializable extra.
			if (mCardList != null && mCardList.size() > 0) {
				Intent mintent = new Intent(mContext,
						UserFinanceCardListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mCardList", mCardList);
				mintent.putExtras(bundle);
				startActivity(mintent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				startActivity(new Intent(mContext, UserFinanceAddActivity.class));
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_fin_deal_record:
			startActivity(new Intent(mContext, UserFinanceRecordDealActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_fin_cash_record:
			startActivity(new Intent(mContext, UserFinanceRecordCashActivity.class));
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_fin_cash:
			ShowWithdrawDialog();
			break;
		}
	}

	/**
	 * The check is for a default card only; the dialog shows that card, the one getParams sends,
	 * so it opens whether or not the finance request has answered.
	 */
	private void ShowWithdrawDialog() {
		
		if(defaultCard == -1){
			UtilsTools.MsgBox(mContext, "请先选择银行卡设为提现银行卡");
			return;
		}
			
		
		View view;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = getLayoutInflater();
		view = inflater.inflate(R.layout.mdialog_withdraw, null);
		builder.setView(view);
		dialog = builder.show();
		// 初始化控件
		final EditText dialog_withdraw_money_et = (EditText) view
				.findViewById(R.id.dialog_withdraw_money_et);
		final EditText dialog_withdraw_password_et = (EditText) view.
				findViewById(R.id.dialog_withdraw_password_et);
		final TextView dialog_withdraw_card_no_tv = (TextView) view
				.findViewById(R.id.dialog_withdraw_card_no_tv);
		dialog_withdraw_card_no_tv.setText(mCardList.get(defaultCard).card);

		// 确定取消按钮
		Button dialog_withdraw_ok_btn = (Button) view
				.findViewById(R.id.dialog_withdraw_ok_btn);
		Button dialog_withdraw_cancel_btn = (Button) view
				.findViewById(R.id.dialog_withdraw_cancel_btn);

		// 确认按钮
		dialog_withdraw_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The trimmed text is kept in fields rather than locals because the request's
				// getParams reads it after this handler has returned.
				inputMoney = dialog_withdraw_money_et.getText().toString().trim();
				inputPassword = dialog_withdraw_password_et.getText().toString().trim();
				
				if(TextUtils.isEmpty(inputMoney) || TextUtils.isEmpty(inputPassword)){
					UtilsTools.MsgBox(mContext, "请输入金额和提现密码。");
					return;
				}
				
				// Integer.valueOf refuses input such as "100.5" or a value above Integer.MAX_VALUE,
				// which is answered with a hint. Only whole amounts of at least 100 go to the server.
				try {
					if(Integer.valueOf(inputMoney) >= 100){
						API_dowithdraw();
					}else{
						UtilsTools.MsgBox(mContext, "您提现的金额不足100元。");
					}
				} catch (NumberFormatException e) {
					UtilsTools.MsgBox(mContext, "请输入正确的金额。");
				}
				
			}
		});

		// 取消按钮
		dialog_withdraw_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the fields means a later withdrawal can only use newly typed values.
				inputMoney = null;
				inputPassword = null;
				dialog.dismiss();
			}
		});
	}
	
	private void API_dowithdraw() {

		StringRequest request = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/user/dowithdrawal",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// Any body that contains the substring "succ" counts as success. Otherwise
						// the errormsg field is shown; a body that is not JSON or has no errormsg
						// only prints a stack trace.
						if(response.contains("succ")){
							// mHandler handles message 39: it dismisses the dialog, confirms the
							// withdrawal and calls initData.
							mHandler.obtainMessage(39).sendToTarget();
						}else{
							try {
								String msg = new JSONObject(response).getString("errormsg");
								UtilsTools.MsgBox(mContext, msg);;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				// The amount is parsed again so the server receives the normalized integer. For
				// example, a typed "0150" passes the check as 150 and is sent as "150". userbankid
				// carries the card's id, not its list index.
				map.put("money", ""+Integer.valueOf(inputMoney));
				map.put("userbankid", ""+ mCardList.get(defaultCard).id);
				map.put("password", inputPassword);
				return map;
			}
		};
		mQueue.add(request);
	}
	
    /**
     * Built together with the activity on the main thread, so its messages run there. The dialog
     * field is non-null in case 39 because a withdrawal can only start from that dialog.
     */
    public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 39:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				UtilsTools.MsgBox(mContext, "提现成功！");
				initData();
				break;
				
			}
		}
	};


	/**
	 * Walks mCardList in order and stops at the first card with isdefault == 1, showing that
	 * card's number. For example, flags 0, 1, 1 give defaultCard 1. If there are cards but none is
	 * flagged, the row asks the user to set one; if the list is empty, it asks the user to bind
	 * one.
	 */
	protected void initCard() {
		// Reset first so that a default removed since the last load is not kept.
		defaultCard = -1;
		if (mCardList.size() > 0) {
			for (int i = 0; i < mCardList.size(); i++) {
				if (mCardList.get(i).isdefault == 1) {
					((TextView) findViewById(R.id.user_fin_bind_card_state))
							.setText(mCardList.get(i).card + "  ");
					defaultCard = i;
					break;
				}
			}
			if(defaultCard == -1){
				((TextView) findViewById(R.id.user_fin_bind_card_state))
				.setText("请设置提现银行卡"+ "  ");
			}
		} else {
			((TextView) findViewById(R.id.user_fin_bind_card_state))
					.setText("点击绑定银行卡" + "    ");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * A second call before a stop shows the same dialog again instead of creating another one.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

}
