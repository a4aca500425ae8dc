/*
 * Runs the first step of password recovery. The user enters a phone number and requests a code
 * with a GET to /user/getverify, then submits the phone and a four-character code with a POST to
 * /user/resetpassverify. A response containing "succ" is passed to myHandler, which opens
 * LoginNewPwdActivity with the phone and code as extras. When that screen returns result 0x2000,
 * onActivityResult closes this screen too. Requesting a code also starts a 60-second countdown
 * that disables the request label.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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

import tools.UtilsTools;

/**
 * 忘记密码：验证手机号和验证码后进入设置新密码界面
 */
public class LoginForgotPwdActivity extends Activity implements
        View.OnClickListener {

    public static String TAG = "dalrinex";

    private Context mContext = null;
    private APP mApp = null;

    private RequestQueue mQueue = null;

    /**
     * Reassigned on every code request. It drives getVerift, disabling it and changing its text
     * once a second.
     */
    private CountDownTimer waitTimer;
    private TextView getVerift = null;

    private EditText ET_phone = null;
    private EditText ET_code = null;

    /**
     * 慎用可能会导致内存泄漏
     */
    public Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 0x100 is sent only by the success branch of the verify request. The phone
            // and code extras are read again from the fields when the message is handled.
            switch (msg.what) {
                case 0x100:
                    Intent mIntent = new Intent(mContext,
                            LoginNewPwdActivity.class);
                    mIntent.putExtra("Code", ET_code.getText().toString().trim());
                    mIntent.putExtra("Phone", ET_phone.getText().toString().trim());
                    // Request code 0x1000 is not checked in onActivityResult, which reacts only to
                    // the result code.
                    startActivityForResult(mIntent, 0x1000);
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login_forgot_pwd);
        initActivity();
    }

    // 界面初始化
    private void initActivity() {
        mApp = (APP) getApplication();
        mQueue = Volley.newRequestQueue(mContext);
        findViewById(R.id.forgot_ok).setOnClickListener(this);
        findViewById(R.id.forgot_back).setOnClickListener(this);
        findViewById(R.id.forgot_ok).setOnClickListener(this);

        getVerift = (TextView) findViewById(R.id.forgot_get_code);
        getVerift.setOnClickListener(this);
        ET_phone = (EditText) findViewById(R.id.forgot_phone_number);
        ET_code = (EditText) findViewById(R.id.forgot_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_back:
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
            case R.id.forgot_get_code:// 获取验证码
                String mPhone = ET_phone.getText().toString().trim();
                // The countdown starts before the request is sent, so the label stays disabled for
                // the full minute whatever the server replies.
                if (UtilsTools.isMobileNO(mPhone)) {
                    startCountDownTimer();
                    API_getverify(mPhone);
                } else {
                    UtilsTools.MsgBox(mContext, "请填写正确的手机号码");
                }
                break;
            case R.id.forgot_ok:// 下一步
                // The code must be exactly four characters after trimming and the phone must pass
                // isMobileNO. Otherwise a single combined message is shown.
                if (ET_code.getText().toString().trim().length() == 4
                        && UtilsTools.isMobileNO(ET_phone.getText().toString().trim())) {
                    API_user_resetpassverify();
                } else {
                    UtilsTools.MsgBox(mContext, "输入验证码和手机号！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 会员密码重置验证
     */
    private void API_user_resetpassverify() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                SysConfig.APIhost + "/user/resetpassverify", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, response);
                // Success means the substring "succ" appears anywhere in the body, not a parsed
                // field. Any other body goes to the errormsg path.
                if (response.contains("succ")) {
                    myHandler.obtainMessage(0x100).sendToTarget();
                } else {//失败的话，提示错误
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.has("errormsg")) {
                            String msg = jo.getString("errormsg");
                            UtilsTools.MsgBox(mContext, msg);
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON is only logged, so no message reaches the user.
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
                // The phone and code are read from the fields when Volley builds the body, not
                // when the button was tapped.
                map.put("phone", ET_phone.getText().toString().trim());
                map.put("verify", ET_code.getText().toString().trim());
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x2000 is the result LoginNewPwdActivity sets after a successful reset. That result
        // closes this screen whatever the request code is.
        if (resultCode == 0x2000) {
            finish();
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
    }

    /**
     * 获取验证码
     */
    private void API_getverify(String mPhone) {
        // This constructor without a method argument issues a GET. The checked phone is
        // concatenated into the query string, and type is fixed at 2.
        StringRequest stringRequest = new StringRequest(
                SysConfig.APIhost + "/user/getverify?phone=" + mPhone + "&type=2", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, response);
                if (response.contains("succ")) {
                    UtilsTools.MsgBox(mContext, "已发送验证请求，请稍候");
                } else {//失败的话，提示错误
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
                UtilsTools.MsgBox(mContext, "网络错误");
            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * 电话获取验证码后，进行单次倒计时
     */
    private void startCountDownTimer() {
        // Counts down 60 000 ms in 1 000 ms steps. The label shows whole seconds by integer
        // division, so 59 800 ms left reads 59. onFinish enables the label again and restores its
        // text and main colour.
        waitTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getVerift.setEnabled(false);
                getVerift.setTextColor(getResources().getColor(R.color.text));
                getVerift.setText((millisUntilFinished / 1000) + "秒后重发");
            }

            @Override
            public void onFinish() {
                getVerift.setEnabled(true);
                getVerift.setText("获取验证码");
                getVerift
                        .setTextColor(getResources().getColor(R.color.main));
            }
        }.start();
    }

    /**
     * 实现点击Android系统自带的返回的功能
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then finish and the reverse slide are applied.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

}
