/*
 * Lists the signed-in user's cars from /car/list with pull-to-refresh paging and lets the user
 * open or delete one. onResume runs initData, which shows a progress dialog and reloads the whole
 * list. Pull-down refetches page 1 and pull-up appends the next page; both post codes to
 * myHandler, which updates the adapter, ends the refresh and picks the pull mode. Tapping a row
 * stores that car in the shared mCar_current before opening OwnerCarInfoActivity, and a confirmed
 * long press posts a delete whose success reloads the list.
 */
package cn.dalrinex;

import adapter.AdapterCarMana;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import opt.APPTools;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class OwnerCarManagerActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private APP mApp;
    private Context mContext;
    private String TAG = "dalrinex";
    /**
     * Static, so the page counter is shared by every instance of this activity; pull-down and
     * initData set it back to 1.
     */
    private static int mPage = 1;
    private RequestQueue mQueue;
    /**
     * Backing list for the adapter. The full fetch replaces the reference, while the paging
     * requests change it in place.
     */
    private ArrayList<CARINFO> ownerCarList = new ArrayList<CARINFO>();
    private PullToRefreshListView mListView;
    private AdapterCarMana mCarAdapter;
    private CustomProgressDialog progressDialog = null;
    /**
     * Read from the "add" extra; when true the basic editor opens as soon as the screen is built.
     */
    private boolean isAdd;
    protected boolean isDel;
    public Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Codes: 17 reloads after a delete, 0x0103 shows a refreshed first page, 0x0104 is an
            // empty refresh, 0x0106 shows an appended page and 0x0107 is an empty next page. Other
            // codes, such as 18, reach the default branch and do nothing.
            switch (msg.what) {
                case 17:
                    initData();
                    break;
                case 0x0103:
                    updateList();
                    mListView.onRefreshComplete();
                    // Under 15 rows only pull-down stays on; e.g. 9 cars gives PULL_FROM_START,
                    // while 15 or more keeps pull-up enabled as well.
                    if (ownerCarList.size() < 15) {
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        mListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;
                case 0x0104:
                case 0x0105:
                    mListView.onRefreshComplete();
                    break;
                case 0x0106:
                    updateList();
                    mListView.onRefreshComplete();
                    break;
                case 0x0107:
                case 0x0108:
                    mListView.onRefreshComplete();
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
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
        setContentView(R.layout.activity_owner_car_manager);
        initActivity();
    }

    private void initActivity() {
        mContext = this;
        mApp = (APP) getApplication();
        mQueue = Volley.newRequestQueue(mContext);
        mListView = (PullToRefreshListView) findViewById(R.id.owner_car_manage_list);
        findViewById(R.id.owner_car_manage_add).setOnClickListener(this);
        findViewById(R.id.owner_car_manage_back).setOnClickListener(this);
        // The labels below are applied only to the pull-up end, chosen by
        // getLoadingLayoutProxy(false, true).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                "松开加载更多数据");
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                "正在载入");
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts paging from page 1 before the request reads mPage.
                mPage = 1;
                API_car_list_refresh();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request. It is moved back when the request
                // fails, not when that page comes back empty.
                mPage++;
                API_car_list_more();
            }
        });
        mListView.setOnItemClickListener(this);
        // Long clicks go on the inner ListView from getRefreshableView, while plain item clicks
        // are registered on the wrapper.
        mListView.getRefreshableView().setOnItemLongClickListener(this);
        // Stops the user from scrolling while a refresh request is running.
        mListView.setScrollingWhileRefreshingEnabled(false);
        isAdd = getIntent().getBooleanExtra("add", false);

        if (isAdd) {
            // Opening with "add" goes straight to creating a car; its return is handled by
            // onActivityResult, which checks for result 0x2000.
            startActivityForResult(new Intent(mContext,
                    OwnerCarBasicActivity.class), 0x2000);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }
    }

    private void initData() {
        // The page is reset after the request is queued; the URL of this request has no page
        // parameter, so the order does not change it.
        startProgressDialog();
        API_car_list();
        mPage = 1;
    }

    private void initList() {
        if (ownerCarList.size() < 15) {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
        }

        mCarAdapter = new AdapterCarMana(ownerCarList, mContext);

        mListView.setAdapter(mCarAdapter);

    }

    /**
     * Reuses the current adapter through setDataList when one exists, otherwise builds one and
     * attaches it.
     */
    private void updateList() {
        if (mCarAdapter != null) {
            mCarAdapter.setDataList(ownerCarList);
        } else {
            mCarAdapter = new AdapterCarMana(ownerCarList, mContext);

            mListView.setAdapter(mCarAdapter);
        }
    }

    // ---------------------------------------------------------
    // 获取用户车辆列表
    // ---------------------------------------------------------
    private void API_car_list() {
        // Full fetch with no page parameter. The parsed list replaces ownerCarList, and the dialog
        // is dismissed on both success and error.
        StringRequest stringRequest = new StringRequest(SysConfig.APIhost
                + "/car/list?uid=" + mApp.mUser.uid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        stopProgressDialog();
                        ownerCarList = APPTools.getMyCarInfoList(response);
                        // With rows, initList builds a new adapter and picks the mode; an empty
                        // reply detaches the adapter so the list shows nothing.
                        if (ownerCarList.size() > 0) {
                            initList();
                        } else {
                            mListView.setAdapter(null);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
                stopProgressDialog();
            }
        });

        mQueue.add(stringRequest);
    }

    private void API_car_list_refresh() {
        StringRequest stringRequest = new StringRequest(SysConfig.APIhost
                + "/car/list?uid=" + mApp.mUser.uid + "&page=" + mPage,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        ArrayList<CARINFO> datas = APPTools
                                .getMyCarInfoList(response);
                        // A non-empty first page replaces the rows in place with clear and addAll;
                        // the view work is passed to myHandler.
                        if (datas.size() > 0) {
                            ownerCarList.clear();
                            ownerCarList.addAll(datas);
                            myHandler.obtainMessage(0x0103)
                                    .sendToTarget();

                        } else {
                            myHandler.obtainMessage(0x0104)
                                    .sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
                mListView.onRefreshComplete();
            }
        });
        mQueue.add(stringRequest);
    }

    private void API_car_list_more() {
        StringRequest stringRequest = new StringRequest(SysConfig.APIhost
                + "/car/list?uid=" + mApp.mUser.uid + "&page=" + mPage,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        ArrayList<CARINFO> datas = APPTools
                                .getMyCarInfoList(response);
                        // A non-empty page is appended. An empty page posts 0x0107, which turns
                        // off pull-up while mPage stays advanced; e.g. page 3 empty leaves mPage
                        // at 3 until a pull-down resets it.
                        if (datas.size() > 0) {
                            ownerCarList.addAll(datas);
                            myHandler.obtainMessage(0x0106)
                                    .sendToTarget();

                        } else {
                            myHandler.obtainMessage(0x0107)
                                    .sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
                // Undoes the increment made before the request, so the next pull-up asks for the
                // same page again.
                mPage--;
                mListView.onRefreshComplete();
            }
        });
        mQueue.add(stringRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.owner_car_manage_back:
                finish();
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
                break;
            case R.id.owner_car_manage_add:
                startActivityForResult(new Intent(mContext,
                        OwnerCarBasicActivity.class), 0x1100);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position,
                            long id) {
        // The row id, not its position, indexes ownerCarList, so this relies on the adapter giving
        // each row its list index as its id.
        int current = (int) id;
        // OwnerCarInfoActivity reads this shared car and may replace it with fresher data.
        mApp.mCar_current = ownerCarList.get(current);
        startActivityForResult(new Intent(mContext, OwnerCarInfoActivity.class),
                0x1000);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                   int position, long id) {
        new AlertDialog.Builder(mContext).setTitle("删除这辆车？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The id captured at the long press is looked up only when the delete
                        // button is pressed.
                        int current = (int) id;
                        API_car_del(ownerCarList.get(current).cid);
                    }
                }).setNegativeButton("取消", null).show();

        return true;
    }

    private void API_car_del(final String cid) {
        // POST with form fields cid and uid from getParams. Success is judged by the body
        // containing "succ": it posts 17, which reloads through initData; any other body posts 18,
        // which the handler ignores.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                SysConfig.APIhost + "/car/del",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        if (response.contains("succ")) {
                            myHandler.obtainMessage(17).sendToTarget();
                        } else
                            myHandler.obtainMessage(18).sendToTarget();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                android.util.Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
            }
        }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("cid", cid);
                map.put("uid", mApp.mUser.uid);
                return map;
            }

        };

        mQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 0x2000 keeps this screen open; any other result, including RESULT_OK or
        // 8208 from the info screen, closes the list with a reverse slide.
        if (resultCode == 0x2000)
            return;
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(mContext);
            progressDialog.setMessage("正在加载中...");
        }
        progressDialog.show();
    }

    private void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // The dialog is dropped after dismissal, so the next start creates a fresh one.
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate and each return from a child
        // screen, so the list is reloaded from scratch each time.
        initData();
    }

}
