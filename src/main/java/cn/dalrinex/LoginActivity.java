/*
 * Runs the login screen. It fills in the phone number saved in the "user_info" preferences, checks
 * the typed phone and password, and posts them to /user/login through a Volley queue while a
 * progress dialog shows. The checked values are kept in two fields that the request's getParams
 * and the success handler both read later. A response that APPTools.getUserInfo accepts is passed
 * to mHandler, which saves the credentials, tags the push client with the uid and closes the
 * screen. The registration screen can return a phone and password, which go through the same path.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 * 一、登录
 * 1、登录界面(成功返回登录前页面，否则停在登录页，右上角可直接返回)
 * 2、点击登录注册进入登录注册界面
 * 3、点击忘记密码进入忘记密码界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private String TAG = "dalrinex";
    /**
     * Built lazily by startProgressDialog and set back to null by stopProgressDialog, so each
     * attempt after a dismissal gets a new dialog.
     */
    private CustomProgressDialog progressDialog = null; //加载提示框

    private EditText ET_name = null;
    private EditText ET_pwd = null;

    private Context mContext = null;
    private APP mApp = null;
    private RequestQueue mQueue = null;
    /**
     * Set by checkInput from the trimmed field text and read later by getParams and mHandler.
     * onCreate first fills it with the saved name, or an empty string when none is stored.
     */
    private String strInputUsername = null;
    private String strInputPassword = null;

    /**
     * Holds the keys name, pass and isLogin. It is read in onCreate and written only in the
     * success branch of mHandler.
     */
    private SharedPreferences userInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login);

        mApp = (APP) getApplication();
        mQueue = Volley.newRequestQueue(mContext);

        ET_name = (EditText) findViewById(R.id.login_name);
        ET_pwd = (EditText) findViewById(R.id.login_pwd);

        findViewById(R.id.login_ok).setOnClickListener(this);
        findViewById(R.id.login_reg).setOnClickListener(this);
        findViewById(R.id.login_forg).setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);

        userInfo = getSharedPreferences("user_info", MODE_PRIVATE);//私有模式
        //获取已保存用户名
        strInputUsername = userInfo.getString("name", "");
        ET_name.setText(strInputUsername);
    }

    /**
     * 页面跳转事件处理函数
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_ok://登录按钮
                if (checkInput())
                    API_Login();
                break;
            case R.id.login_reg://注册按钮
                // The request code 0x1002 is what onActivityResult checks before it logs in with
                // the values the registration screen returns.
                startActivityForResult(new Intent(mContext,
                        LoginRegisterActivity.class), 0x1002);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
                break;
            case R.id.login_forg://忘记密码按钮
                startActivity(new Intent(mContext,
                        LoginForgotPwdActivity.class));
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
                break;
            case R.id.login_back:
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            default:
                break;
        }
    }

    /**
     * 子Activity点击后返回结果，即登录注册界面点击完成按钮，直接调用登录接口
     * 进行登录
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent ret) {
        super.onActivityResult(requestCode, resultCode, ret);
        // Only a RESULT_OK from the registration request goes on. The returned extras name and pwd
        // pass through the same checkInput rules as typed input, so a bad pair shows a message
        // instead of sending a request.
        if (resultCode == RESULT_OK && requestCode == 0x1002) {
            Bundle b = ret.getExtras(); //ret为注册界面回传的Intent
            ET_name.setText(b.getString("name"));
            ET_pwd.setText(b.getString("pwd"));
            if (checkInput()) {
                API_Login();
            }
        }
    }

    /**
     * Returns true only for a phone that UtilsTools.isMobileNO accepts and a trimmed password of
     * at least six characters. Otherwise exactly one message is shown, tested in order: both
     * fields empty, bad phone, short password. For example, a valid phone with "abc12" fails the
     * first test, skips the next two and reaches the length test, because 5 is below 6.
     */
    private boolean checkInput() {
        boolean isOk = false;
        strInputUsername = ET_name.getText().toString().trim();
        strInputPassword = ET_pwd.getText().toString().trim();
        if (UtilsTools.isMobileNO(strInputUsername) && strInputPassword.length() > 5) {
            isOk = true;
        } else if (TextUtils.isEmpty(strInputUsername) && TextUtils.isEmpty(strInputPassword)) {
            UtilsTools.MsgBox(mContext, "请输入电话号码");
            isOk = false;
        } else if (!UtilsTools.isMobileNO(strInputUsername)) {
            UtilsTools.MsgBox(mContext, "手机号格式错误");
            isOk = false;
        } else if (strInputPassword.length() < 6) {
            UtilsTools.MsgBox(mContext, "密码格式错误，请重新输入");
            isOk = false;
        }
        return isOk;
    }

    /**
     * 后台加载动画
     */
    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(this);
            progressDialog.setMessage("正在加载中...");
        }
        progressDialog.show();
    }

    /**
     * 停止加载动画
     */
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 用户登陆
     */
    private void API_Login() {
        // The dialog is shown before the request is queued and dismissed in both the response and
        // the error listener, so it closes whatever the outcome.
        startProgressDialog();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                SysConfig.APIhost + "/user/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, response);
                // A true result from APPTools.getUserInfo, which is given mApp.mUser, counts as a
                // login. The follow-up work is posted to mHandler as message 3.
                if (APPTools.getUserInfo(response, mApp.mUser)) {//成功登录，获取用户信息
                    mHandler.obtainMessage(3).sendToTarget();
                } else {//失败的话，提示错误
                    try {
                        // A failed body is parsed as JSON and its errormsg, if present, is shown.
                        // A body that is not JSON is only logged, so the user sees no message.
                        JSONObject jo = new JSONObject(response);
                        if (jo.has("errormsg")) {
                            String msg = jo.getString("errormsg");
                            UtilsTools.MsgBox(mContext, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                stopProgressDialog();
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
                // Volley calls this when it builds the POST body, so it sends the values last set
                // by checkInput.
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", strInputUsername);//用户手机号作为用户名
                map.put("password", strInputPassword);
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * Handles only message 3 and ignores any other code.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3: {
                    //获取数据成功并保存，跳转回登录前页面
                    SharedPreferences.Editor editor = userInfo.edit();
                    // The password is stored next to the name under the key pass, and commit
                    // writes both to disk synchronously.
                    editor.putString("name", strInputUsername);
                    editor.putString("pass", strInputPassword);
                    editor.putBoolean("isLogin", true);
                    editor.commit();
                    mApp.isLogin = true;
                    // 以用户uid作为推送标签
                    Set<String> tagSet = new LinkedHashSet<String>();
                    tagSet.add(mApp.mUser.uid);
                    // Push is resumed before the tag set is applied. The set holds only the uid,
                    // and the alias and callback are passed as null.
                    JPushInterface.resumePush(getApplicationContext());
                    JPushInterface.setAliasAndTags(getApplicationContext(), null, tagSet, null);
                    finish();//登录成功，直接调用finish，返回前一个界面
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                }
                break;
            }
        }
    };

    /**
     * 实现点击Android系统自带的返回的功能
     */
    @Override
    public void onBackPressed() {
        // Finishes directly with the reverse slide, the same exit as the on-screen back button.
        finish();
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

}
