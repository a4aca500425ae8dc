/*
 * Completes password recovery. It takes the phone and code passed as extras by
 * LoginForgotPwdActivity and checks that the two new-password entries are not empty, are at least
 * six characters and are equal. It then posts phone, code and password to /user/resetpass. A body
 * containing "succ" sets result 0x2000 and finishes, which makes the calling screen finish as
 * well. Both the on-screen back button and the system back key instead start a new forgot-password
 * screen.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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

import tools.UtilsTools;

/**
 * 忘记密码：设置新密码
 */
public class LoginNewPwdActivity extends Activity implements View.OnClickListener {

    public String TAG = "dalrinex";

    private EditText ET_pwd1 = null;
    private EditText ET_pwd2 = null;

    private Context mContext = null;
    /**
     * Set only after both entries pass the checks, just before API_resetpass runs, and read by
     * getParams.
     */
    private String mPassword = null;
    private RequestQueue mQueue = null;

    private String mPhone = "";
    private String mCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login_new_pwd);

        mQueue = Volley.newRequestQueue(mContext);

        findViewById(R.id.new_pwd_ok).setOnClickListener(this);
        findViewById(R.id.new_pwd_back).setOnClickListener(this);
        ET_pwd1 = (EditText) findViewById(R.id.new_pwd_1);
        ET_pwd2 = (EditText) findViewById(R.id.new_pwd_2);

        // getStringExtra returns null when an extra is missing, and that null replaces the
        // empty-string defaults above.
        mPhone = getIntent().getStringExtra("Phone");
        mCode = getIntent().getStringExtra("Code");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_pwd_back:
                // No result is set on this path, so the launching screen's onActivityResult does
                // not finish it, and a new forgot-password screen is started on top.
                startActivity(new Intent(mContext, LoginForgotPwdActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
            /**
             * 提交新密码，成功后返回登录界面
             */
            case R.id.new_pwd_ok:
                String strPwdOne = ET_pwd1.getText().toString().trim();
                String strPwdTwo = ET_pwd2.getText().toString().trim();
                // Checks run in the order empty, length, equality. For example, "abc12" typed
                // twice fails the length test, while "abc123" and "abc124" pass it and fail the
                // comparison.
                if (!TextUtils.isEmpty(strPwdOne) && !TextUtils.isEmpty(strPwdTwo)) {
                    if (strPwdOne.length() >= 6 && strPwdTwo.length() >= 6) {
                        if (strPwdOne.equals(strPwdTwo)) {
                            mPassword = strPwdOne;
                            API_resetpass();
                        } else {
                            UtilsTools.MsgBox(mContext, "两次密码不一致，请重新输入");
                        }
                    } else {
                        UtilsTools.MsgBox(mContext, "密码长度不能小于6位");
                    }
                } else {
                    UtilsTools.MsgBox(mContext, "密码不能为空");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 会员密码重置
     */
    private void API_resetpass() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                SysConfig.APIhost + "/user/resetpass", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, response);
                // setResult(0x2000) is the value LoginForgotPwdActivity checks, so a successful
                // reset closes both recovery screens and leaves the screen beneath them.
                if (response.contains("succ")) {
                    UtilsTools.MsgBox(mContext, "密码修改成功！");
                    setResult(0x2000);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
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
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The phone and code come from the intent extras and the password from mPassword.
                // All three are read when Volley builds the body.
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", mPhone);
                map.put("verify", mCode);
                map.put("password", mPassword);
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * 实现点击Android系统自带的返回的功能
     */
    public void onBackPressed() {
        // Like the on-screen back button, this starts a new forgot-password screen, here after
        // super.onBackPressed.
        super.onBackPressed();
        startActivity(new Intent(mContext, LoginForgotPwdActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }
}
