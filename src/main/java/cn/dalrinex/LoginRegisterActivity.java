/*
 * Registers a user. The screen requests a verification code for a valid phone number, checks the
 * form locally, and posts it to /user/register. The code button starts a 60-second countdown
 * before its request goes out. Both requests report a failed reply through showError. On success,
 * the phone number and password are returned to the caller as the activity result and the screen
 * closes.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.SysConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 * 注册：手机号、验证码、密码（可填邀请码），成功后把手机号和密码以"name"、"pwd"
 * 回传给登录界面（RESULT_OK），由登录界面直接登录
 */
public class LoginRegisterActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private RequestQueue mQueue;
	private CustomProgressDialog progressDialog = null;

	private EditText ET_phone, ET_code, ET_pwd, ET_invite;
	private TextView getVerify;
	private CheckBox agreeBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_login_register);
		mQueue = Volley.newRequestQueue(mContext);

		ET_phone = (EditText) findViewById(R.id.reg_number);
		ET_code = (EditText) findViewById(R.id.reg_code);
		ET_pwd = (EditText) findViewById(R.id.reg_pwd);
		ET_invite = (EditText) findViewById(R.id.reg_invite);
		getVerify = (TextView) findViewById(R.id.reg_get);
		agreeBox = (CheckBox) findViewById(R.id.reg_checkbox);

		findViewById(R.id.reg_back).setOnClickListener(this);
		findViewById(R.id.reg_lic).setOnClickListener(this);
		findViewById(R.id.reg_ok).setOnClickListener(this);
		getVerify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.reg_get:// 获取验证码
			// The countdown starts before the request is sent, so the button stays locked even if
			// the request fails. A new code can be asked for only after the countdown ends.
			if (UtilsTools.isMobileNO(getText(ET_phone))) {
				startCountDownTimer();
				API_getverify(getText(ET_phone));
			} else {
				UtilsTools.MsgBox(mContext, "请填写正确的手机号码");
			}
			break;
		case R.id.reg_lic:// 平台规则
			startActivity(new Intent(mContext, WebViewActivity.class)
					.putExtra("Url", "http://rental.example/regulation/rules")
					.putExtra("Title", "平台规则"));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.reg_ok:// 注册
			if (!UtilsTools.isMobileNO(getText(ET_phone))) {
				UtilsTools.MsgBox(mContext, "手机号格式错误");
			} else if (getText(ET_code).length() != 4) {
				UtilsTools.MsgBox(mContext, "请输入验证码");
			} else if (getText(ET_pwd).length() < 6) {
				UtilsTools.MsgBox(mContext, "密码至少6位");
			} else if (!agreeBox.isChecked()) {
				UtilsTools.MsgBox(mContext, "请阅读并同意平台规则");
			} else {
				// The checks run in this order, and only the first failing one is shown.
				API_user_register();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every input is trimmed here, so the checks and the posted values both see the text without
	 * surrounding spaces.
	 */
	private String getText(EditText et) {
		return et.getText().toString().trim();
	}

	/**
	 * 获取注册验证码（type=1；找回密码用 type=2）
	 */
	private void API_getverify(String mPhone) {
		StringRequest stringRequest = new StringRequest(
				SysConfig.APIhost + "/user/getverify?phone=" + mPhone + "&type=1", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// Any reply containing "succ" counts as success, with no JSON parsing.
				if (response.contains("succ")) {
					UtilsTools.MsgBox(mContext, "已发送验证请求，请稍候");
				} else {
					showError(response);
				}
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

	/**
	 * 注册，成功后回传手机号和密码
	 */
	private void API_user_register() {
		startProgressDialog();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/user/register", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				stopProgressDialog();
				if (response.contains("succ")) {
					UtilsTools.MsgBox(mContext, "注册成功");
					Intent mIntent = new Intent();
					// Phone and password are read from the fields again when the reply arrives, so
					// they are whatever the fields hold at that moment.
					mIntent.putExtra("name", getText(ET_phone));
					mIntent.putExtra("pwd", getText(ET_pwd));
					setResult(RESULT_OK, mIntent);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					showError(response);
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
				map.put("phone", getText(ET_phone));
				map.put("verify", getText(ET_code));
				map.put("password", getText(ET_pwd));
				// inv_code is always sent; it is an empty string when the invite field is blank.
				map.put("inv_code", getText(ET_invite));
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * A reply that is not JSON only prints a stack trace, and JSON without "errormsg" shows the
	 * user nothing.
	 */
	private void showError(String response) {
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.has("errormsg")) {
				UtilsTools.MsgBox(mContext, jo.getString("errormsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取验证码后60秒倒计时
	 */
	private void startCountDownTimer() {
		// The timer runs for 60000 ms and ticks every 1000 ms. The label shows whole seconds left
		// by integer division, so 45300 ms shows 45. The button is disabled on every tick and
		// enabled again only in onFinish.
		new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				getVerify.setEnabled(false);
				getVerify.setTextColor(getResources().getColor(R.color.text));
				getVerify.setText((millisUntilFinished / 1000) + "秒后重发");
			}

			@Override
			public void onFinish() {
				getVerify.setEnabled(true);
				getVerify.setText("获取验证码");
				getVerify.setTextColor(getResources().getColor(R.color.main));
			}
		}.start();
	}

	private void startProgressDialog() {
		if (progressDialog == null) {
			// The dialog is created lazily and built again after each stop, because
			// stopProgressDialog clears the field.
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在注册...");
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
