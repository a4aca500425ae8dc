/*
 * Settings screen that routes taps to help, feedback, recommendation and about pages, and also
 * handles logout and app updates. Logout queues an optional cancel request and then a logout POST,
 * and the logout listener posts a code to myHandler, which clears login state and finishes the
 * screen. The update check fills the version fields and posts a code that opens the update dialog.
 * Confirming the update registers UpdateReceiver and binds UpdateService, which starts the
 * download once connected. The DOWNLOAD_OK broadcast then verifies and installs the package and
 * tears down the receiver and binding.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import service.UpdateService;

import tools.UtilsTools;

public class AboutActivity extends Activity implements View.OnClickListener {

    private APP mApp;
    private Context mContext;
    private String TAG = "dalrinex";
    private RequestQueue mQueue;

    /**
     * Doubles as the download-in-progress marker: it is non-null from the confirming tap until
     * DOWNLOAD_OK arrives, and onDestroy uses it to decide whether to unregister and unbind.
     */
    private UpdateReceiver mUpdateReceiver;
    /**
     * This field, downloadUrl, force_update and version are filled by the upgrade response, and
     * are read later by the dialog and the service connection, so the check must finish first.
     */
    protected String description;
    private String downloadUrl;
    private int force_update;
    /**
     * The same name is passed to the service as the download target and used by installApk to find
     * the file, so both sides stay in step.
     */
    private final String APK_NAME = "dalrinex.apk";
    /**
     * Set only when the user confirms an update with storage mounted; installApk builds its file
     * path from it.
     */
    private String mSavePath;
    private UpdateService mUpdateService;
    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mContext = this;
        mApp = (APP) getApplication();
        mQueue = Volley.newRequestQueue(mContext);

        findViewById(R.id.user_setting_ll_about).setOnClickListener(this);
        findViewById(R.id.user_setting_ll_help).setOnClickListener(this);
        findViewById(R.id.user_setting_back).setOnClickListener(this);
        findViewById(R.id.user_setting_ll_update).setOnClickListener(this);
        findViewById(R.id.user_setting_ll_support).setOnClickListener(this);
        findViewById(R.id.user_setting_log_out).setOnClickListener(this);
        findViewById(R.id.user_setting_ll_junk).setOnClickListener(this);
        findViewById(R.id.user_setting_ll_suggest).setOnClickListener(this);

        ((TextView) findViewById(R.id.user_setting_update)).setText(
                UtilsTools.GetAppVersion(mContext) + " ");
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_setting_back:
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            break;
        case R.id.user_setting_ll_update:
            // Network check only; any prompt appears later through myHandler once the response
            // arrives.
            API_user_upgrade();
            break;
        case R.id.user_setting_ll_help:// 用户帮助
            Intent mIntent = new Intent(mContext, WebViewActivity.class);
            mIntent.putExtra("Url", "http://carbooking.example/regulation/rules");
            mIntent.putExtra("Title", "用户帮助");
            startActivity(mIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        case R.id.user_setting_ll_suggest:// 建议反馈
            startActivity(new Intent(this, UserSuggestActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        case R.id.user_setting_ll_about:// 关于约车
            // Opens another instance of this same activity on top of the current one.
            startActivity(new Intent(this, AboutActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;
        case R.id.user_setting_ll_junk:
            startActivity(new Intent(this, SettingRecommendActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            break;

        case R.id.user_setting_log_out:// 注销退出
            new AlertDialog.Builder(mContext).setMessage("确定退出吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The cancel request is only queued while the app state says a
                            // broadcast is active; the logout request is queued right after it and
                            // does not wait for the cancel to complete.
                            if (mApp.isBroadcasting) {
                                API_order_requestcancel();
                            }
                            API_user_logout();
                        }
                    }).setNegativeButton("取消", null).show();
            break;
        default:
            break;
        }
    }

    /** 取消广播 **/
    private void API_order_requestcancel() {
        Log.d(TAG, "API_order_requestcancel");
        StringRequest stringRequest = new StringRequest(Method.POST,
                SysConfig.APIhost + "/order/requestcancel",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("TAG", response);
                        response.contains("succ");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TAG", error.getMessage(), error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // The request id is read from app state when Volley builds the body, not when the
                // request is queued.
                map.put("requestid", String.valueOf(mApp.mRequestid));
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    // 退出
    private void API_user_logout() {
        StringRequest stringRequest = new StringRequest(Method.POST,
                SysConfig.APIhost + "/user/logout",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "API_user_logout = " + response);
                        // Success is detected by the substring "succ" anywhere in the body, not by
                        // parsing JSON.
                        if (response.contains("succ")) {
                            myHandler.obtainMessage(0x100).sendToTarget();
                        } else {
                            myHandler.obtainMessage(0x101).sendToTarget();
                            try {
                                // A body that is not JSON throws, so only the stack trace is
                                // printed and no message is shown.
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
                        myHandler.obtainMessage(0x101).sendToTarget();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // mApp.mUser must be non-null when the request body is built.
                map.put("uid", mApp.mUser.uid);
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    private void API_user_upgrade() {
        // The two-argument-URL constructor sends a GET request.
        StringRequest stringRequest = new StringRequest(
                SysConfig.APIhost + "/user/upgrade?platform=2",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString and getInt throw on a missing key, so any absent field
                            // lands in the catch and shows the failure message; fields assigned
                            // before that point keep their new values.
                            version = jsonObject.getString("version");
                            force_update = jsonObject.getInt("force_update");
                            downloadUrl = jsonObject.getString("download");
                            description = jsonObject.getString("description");
                            // Only equality is tested, ignoring case: server "1.2.0" against local
                            // "1.2.0" reports up to date, but server "1.1.9" would still prompt. A
                            // force_update value other than 1 or 2 posts nothing, so no prompt
                            // appears.
                            if (version.equalsIgnoreCase(UtilsTools.GetAppVersion(mContext))) {// 版本一致
                                myHandler.obtainMessage(0x37).sendToTarget();
                            } else if (force_update == 1) {
                                myHandler.obtainMessage(0x38).sendToTarget();
                            } else if (force_update == 2) {
                                myHandler.obtainMessage(0x39).sendToTarget();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            UtilsTools.MsgBox(mContext, "获取更新信息失败");
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("TAG", error.getMessage(), error);
                        UtilsTools.MsgBox(mContext, "网络异常");
                    }
                });
        mQueue.add(stringRequest);
    }

    /**
     * Built during activity construction, so it is bound to the main thread's looper and runs each
     * case on the UI thread.
     */
    public Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0x100: {
                // Logout success clears the in-memory login and broadcast flags, stops push
                // delivery, blanks the stored password and returns RESULT_OK to the caller.
                mApp.isLogin = false;
                mApp.isBroadcasting = false;
                JPushInterface.stopPush(getApplicationContext());
                // commit writes synchronously, so the cleared login state is on disk before the
                // activity finishes.
                getSharedPreferences("user_info", MODE_PRIVATE).edit()
                        .putString("pass", "").putBoolean("isLogin", false).commit();
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            }
            case 0x37: {// 版本一致
                UtilsTools.MsgBox(mContext, "您当前版本已为最新版本");
                break;
            }
            case 0x38: {
                // The false argument keeps the dialog dismissible with a cancel button.
                showMyDialog(false);
                break;
            }
            case 0x39: {
                // The true argument removes the cancel option, so only the update button closes
                // the dialog.
                showMyDialog(true);
                break;
            }

            }
        }
    };

    private void showMyDialog(boolean forceUpdate) {
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setTitle("检测到新版本，是否要更新？");
        // description comes from the latest upgrade response.
        build.setMessage(description);
        build.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Downloading requires external storage to be mounted; otherwise only an error
                // message is shown.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    mSavePath = SysConfig.SDCardPath + "download";
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // On a repeat tap during a download, this block is skipped and only the
                    // "downloading in background" message shows again.
                    if (mUpdateReceiver == null) { // 已在下载时不再注册、绑定
                        mUpdateReceiver = new UpdateReceiver();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("cn.service.DOWNLOAD_OK");
                        registerReceiver(mUpdateReceiver, filter);
                        // BIND_AUTO_CREATE starts the service if needed. The download itself
                        // begins in onServiceConnected, so mSavePath and downloadUrl must be set
                        // before this call.
                        bindService(new Intent(mContext, UpdateService.class), conn,
                                BIND_AUTO_CREATE);
                    }
                    UtilsTools.MsgBox(mContext, "正在后台下载");
                } else {
                    UtilsTools.MsgBox(mContext, "SD卡没有读写权限，下载失败");
                }
            }
        });
        if (forceUpdate) {
            build.setCancelable(false);
        } else {
            build.setNegativeButton("取消", null);
        }
        build.show();
    }

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Besides onReceive and onDestroy, the receiver is unregistered here when the service
            // connection drops unexpectedly. A normal unbind does not trigger this callback.
            unregisterReceiver(mUpdateReceiver);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder came from UpdateService. initNoti runs before downLoad
            // so the notification exists when the download reports progress.
            mUpdateService = ((UpdateService.UpdateBinder) service).getService();
            mUpdateService.initNoti();
            mUpdateService.downLoad(downloadUrl, mSavePath, APK_NAME);
        }
    };

    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.service.DOWNLOAD_OK".equals(intent.getAction())) {
                // installApk kills the process after launching the installer, so the unbind and
                // unregister below run only when the file is missing or fails verification.
                installApk();
                unbindService(conn);
                unregisterReceiver(this);
                // Resetting to null marks the activity as idle, so a later update tap registers
                // and binds again and onDestroy skips teardown.
                mUpdateReceiver = null;
            }
        }
    }

    private void installApk() {
        File apkfile = new File(mSavePath, APK_NAME);
        // A missing file does nothing, with no message.
        if (apkfile.exists()) {
            if (!hasMatchingSignature(apkfile)) {
                // A package that fails the check is deleted so it cannot be reused.
                apkfile.delete();
                UtilsTools.MsgBox(mContext, "更新包校验失败");
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The installer is given a raw file URI to the downloaded package.
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            startActivity(i);
            // Ends the app's own process right after handing off to the installer.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's array element by element in
     * the same order.
     */
    private boolean hasMatchingSignature(File apkfile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is non-null only while a download is pending, which is exactly when both
        // the receiver and the service binding are still active.
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
            unbindService(conn);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
