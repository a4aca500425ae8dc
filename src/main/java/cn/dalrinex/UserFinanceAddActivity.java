/*
 * Lets the user bind a bank card: it loads the list of banks, lets the user pick one through
 * SelectActivity, and posts the chosen bank's id, the card number and the profile name to the
 * server. The holder name comes from the user profile, and its field is disabled so it cannot be
 * edited. The bank request fills mBankList and itemArray in the same order, so the index the
 * picker returns selects the bank id that getParams sends. Submit is enabled only after a
 * non-empty bank list arrives, and a successful bind sets RESULT_OK and closes the screen.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

public class UserFinanceAddActivity extends Activity implements View.OnClickListener {
	private String TAG = "dalrinex";
	private APP mApp;
	private Context mContext;
	private RequestQueue mQueue;

	private LinearLayout mBankLayout;
	private TextView mCardbank;
	private Button mSubmitBtn;

	private EditText mCardHolder;
	private EditText mCardNumber;

	/**
	 * getBankList fills this list and itemArray together with matching positions. itemArray holds
	 * the bank names that the picker shows.
	 */
	private ArrayList<BankInfo> mBankList;

	private String[] itemArray;
	private String mStrCardHolder, mStrCardNumber;
	/**
	 * Stays -1 until the picker returns a bank, and onClick refuses to submit while it is -1.
	 */
	private int mBankIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_finance_add);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);


		mCardHolder = (EditText) findViewById(R.id.user_fin_add_name);
		mCardHolder.setText(mApp.mUser.fullname);
		mCardHolder.setEnabled(false);
		mCardNumber = (EditText) findViewById(R.id.user_fin_add_number);

		mBankLayout = (LinearLayout) findViewById(R.id.user_fin_add_card_bank_layout);
		mCardbank = (TextView) findViewById(R.id.user_fin_add_card_bank);

		mSubmitBtn = (Button) findViewById(R.id.user_fin_add_ok);

		mBankLayout.setOnClickListener(this);
		mCardbank.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);

		findViewById(R.id.user_fin_add_card_bank_tag).setOnClickListener(this);
		findViewById(R.id.user_fin_add_ok).setOnClickListener(this);
		findViewById(R.id.user_fin_add_back).setOnClickListener(this);

		API_user_banklist();

	}

	/**
	 * Returns null when the body is not JSON, has no "list" key, or any entry lacks "id" or
	 * "bank". The "list" value is read as a string and then parsed again as a JSONArray. itemArray
	 * is replaced as soon as that array has been parsed.
	 */
	private ArrayList<BankInfo> getBankList(String response) {
		JSONObject object;
		ArrayList<BankInfo> bankList = null;
		try {
			object = new JSONObject(response);
			if (object.has("list")) {
				bankList = new ArrayList<BankInfo>();
				JSONArray ja = new JSONArray(object.getString("list"));
				final int len = ja.length();
				itemArray = new String[len];
				for (int i = 0; i < len; i++) {
					JSONObject jo = ja.getJSONObject(i);
					BankInfo info = new BankInfo();
					info.setId(jo.getInt("id"));
					info.setName(jo.getString("bank"));
					itemArray[i] = jo.getString("bank");
					bankList.add(info);
				}
			}
		} catch (JSONException e) {
			bankList = null;
			e.printStackTrace();
		}

		return bankList;
	}

	private void API_user_banklist() {
		StringRequest request = new StringRequest(SysConfig.APIhost
				+ "/user/banklist?", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// A missing or empty bank list disables submit. In that case the server's errormsg
				// is shown when the body has one; otherwise a generic notice is shown.
				mBankList = getBankList(response);
				if (mBankList != null && mBankList.size() > 0) {
					mSubmitBtn.setEnabled(true);
				} else {
					mSubmitBtn.setEnabled(false);
					if (response.contains("errormsg")) {
						try {
							JSONObject jo = new JSONObject(response);
							if (jo.has("errormsg")) {
								String msg = jo.getString("errormsg");
								UtilsTools.MsgBox(mContext, msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						UtilsTools.MsgBox(mContext, "未获取到银行列表");
					}
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				UtilsTools.MsgBox(mContext, "网络出错");
				mSubmitBtn.setEnabled(false);
			}
		});
		mQueue.add(request);

	}

	private void API_user_bindbank() {

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/user/bindbank", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// Success means any body that contains "succ". setResult(RESULT_OK) tells
						// a caller that started this screen for a result that a card was added.
						if (response.contains("succ")) {
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
						}else{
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
						UtilsTools.MsgBox(mContext, "网络出错");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				// This is reached only with mBankIndex != -1, which onClick checks before sending.
				map.put("bankid", String.valueOf(mBankList.get(mBankIndex).getId()));
				map.put("name", mApp.mUser.fullname);
				map.put("card", mStrCardNumber);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_fin_add_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_fin_add_card_bank_layout:
		case R.id.user_fin_add_card_bank_tag:
		case R.id.user_fin_add_card_bank:
			// The picker opens only after a non-empty bank list has arrived. The names are passed
			// to it as the "Item" extra.
			if (itemArray != null && itemArray.length > 0) {
				Intent i = new Intent(mContext, SelectActivity.class);
				i.putExtra("Flag", 4128);
				i.putExtra("Item", itemArray);
				startActivityForResult(i, 4640);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
			break;
		case R.id.user_fin_add_ok:
			mStrCardHolder = mCardHolder.getText().toString().trim();
			mStrCardNumber = mCardNumber.getText().toString().trim();
			// Only card numbers of 16 to 19 characters pass. For example, a 15-character entry
			// fails the first test and a 20-character entry fails the second.
			if (mStrCardNumber.length() <= 15 || mStrCardNumber.length() >= 20) {
				UtilsTools.MsgBox(mContext,	"请输入正确的银行卡号");
				break;
			}else if (mBankIndex == -1) {
				UtilsTools.MsgBox(mContext, "请选择所属银行");
				break;
			}else{
				API_user_bindbank();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode. Only result code 8192 that comes with data
		// updates the chosen bank.
		switch (resultCode) {
		case 8192:
			if (data != null) {
				// Index falls back to 0 when the extra is absent. The value is used as a position
				// in both itemArray and mBankList.
				mBankIndex = data
						.getIntExtra("Index", 0);
				mCardbank.setText(itemArray[mBankIndex]);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
