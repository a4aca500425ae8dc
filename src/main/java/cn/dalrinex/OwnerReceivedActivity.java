/*
 * Shows the owner's received requests for the cid passed in the starting intent, loaded from the
 * /order/getrequest endpoint through a Volley queue. The first load shows a progress dialog and
 * builds the adapter. Pulling down reloads the list and replaces its contents. Pulling up
 * increments the static page counter and appends the next page. Each success listener converts the
 * reply with APPTools.getOwnerReceivedList and posts a message code to myHandler, which updates
 * the adapter, the dialog and the pull mode; pull-up is turned off when fewer than 15 items are
 * shown or a page comes back empty.
 */
package cn.dalrinex;

import adapter.AdapterOwnerReceived;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.SysConfig;

import entity.OWNERRECEIVED;

import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class OwnerReceivedActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String TAG = "dalrinex";

    private Context mContext;
    private RequestQueue mQueue;
    private PullToRefreshListView mListView;
    private AdapterOwnerReceived mAdapter;
    private CustomProgressDialog progressDialog = null;
    /**
     * Raw "cid" extra from the intent; it is parsed as an integer once in initActivity and
     * otherwise concatenated as text into every request URL.
     */
    private String mCid;

    /**
     * Static, so every instance of this activity shares one counter; initData and pull-down reset
     * it to 1, and pull-up moves it before the request is sent.
     */
    private static int mPage = 1;

    /**
     * The adapter holds this list. The initial load swaps in a new list object, while refresh and
     * load-more change the existing object in place so the adapter already built keeps seeing the
     * data.
     */
    private ArrayList<OWNERRECEIVED> mRequestsList;

    /**
     * The list and dialog updates of the replies are posted here from the Volley callbacks so they
     * run on the main thread in one place; each message code selects one outcome of a request.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 8192–8194 come from the initial load (data, empty, error), 8209–8210 from
            // pull-down, and 8212–8213 from pull-up; 8214 uses the same handling as 8213.
            switch (msg.what) {
                case 8192:
                    initListView();
                    break;
                case 8193:
                    stopProgressDialog();
                    break;
                case 8194:
                    stopProgressDialog();
                    break;
                case 8209:
                    updateList();
                    mListView.onRefreshComplete();
                    // After a refresh with, say, 10 items, only pull-down stays enabled; with 15
                    // or more, pulling up for another page is enabled again.
                    if (mRequestsList.size() < 15) {
                        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        mListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    break;
                case 8210:
                    mListView.onRefreshComplete();
                    UtilsTools.MsgBox(mContext, "刷新失败");
                    break;
                case 8211:
                    mListView.onRefreshComplete();
                    UtilsTools.MsgBox(mContext, "刷新失败");
                    break;
                case 8212:
                    updateList();
                    mListView.onRefreshComplete();
                    break;
                case 8213:
                    mListView.onRefreshComplete();
                    mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    break;
                case 8214:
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
        mContext = this;
        // The layout has to be inflated before initActivity, because every findViewById there
        // depends on it.
        setContentView(R.layout.activity_owner_received);

        initActivity();
    }

    private void initActivity() {
        mQueue = Volley.newRequestQueue(mContext);
        mRequestsList = new ArrayList<OWNERRECEIVED>();

        findViewById(R.id.owner_received_back).setOnClickListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.owner_received_list);
        // Starts with both directions enabled; initListView and the refresh handler narrow this
        // once the item count is known.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy carries the labels for the pull-up end of the list, so these
        // texts appear only when loading more.
        mListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always goes back to the first page, which also undoes any page advance
                // left over from earlier pull-ups.
                mPage = 1;

                API_order_getrequest_refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before the request so the URL carries the new page; for example,
                // from 1 a pull-up asks for page 2, and a failed request puts it back to 1.
                mPage = mPage + 1;
                API_order_getrequest_more();
            }
        });
        mListView.setOnItemClickListener(this);
        //禁止刷新时滑动listview
        mListView.setScrollingWhileRefreshingEnabled(false);

        // The extra must be a decimal integer string, or Integer.valueOf throws here and onCreate
        // fails.
        mCid = getIntent().getStringExtra("cid");
        // A negative cid skips loading entirely: no dialog, no request, and no adapter until a
        // pull-down refresh succeeds.
        if (Integer.valueOf(mCid) > -1) {
            initData();
        }
    }

    /**
     * The dialog shown here is dismissed by any of the initial-load outcomes 8192, 8193 or 8194.
     */
    private void initData() {
        mPage = 1;
        startProgressDialog();

        API_order_getrequest();
    }

    /**
     * The initial load sends no page parameter, so it fetches whatever the server returns for the
     * first page.
     */
    private void API_order_getrequest() {
        StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/order/getrequest?cid=" + mCid + "&type=1",  //第一个参数就是URL
                //第二个参数是一个Listener匿名类对象，
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        // Replaces the list reference rather than filling it, which is safe here
                        // because the adapter is only created afterwards, in initListView.
                        mRequestsList = APPTools.getOwnerReceivedList(response);
                        if (mRequestsList.size() > 0) {
                            myHandler.obtainMessage(8192).sendToTarget();
                        } else {
                            // An empty result may be an error reply; its errormsg is shown when
                            // present, and a reply that is not JSON is only logged. Either way
                            // 8193 closes the dialog without building an adapter.
                            try {
                                JSONObject jo = new JSONObject(response);
                                if (jo.has("errormsg")) {
                                    String msg = jo.getString("errormsg");
                                    UtilsTools.MsgBox(mContext, msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            myHandler.obtainMessage(8193).sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
                myHandler.obtainMessage(8194).sendToTarget();
            }
        }
        );
        mQueue.add(stringRequest);
    }

    /**
     * Uses the same URL as the initial load, without a page parameter, so a refresh always returns
     * page one.
     */
    private void API_order_getrequest_refresh() {
        StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/order/getrequest?cid=" + mCid + "&type=1",  //第一个参数就是URL
                //第二个参数是一个Listener匿名类对象，
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        ArrayList<OWNERRECEIVED> list = APPTools.getOwnerReceivedList(response);
                        if (list.size() > 0) {
                            //覆盖原有的数据，重新获取
                            if (mRequestsList.size() > 0) {
                                mRequestsList.clear();
                            }
                            mRequestsList.addAll(list);

                            myHandler.obtainMessage(8209).sendToTarget();
                        } else {
                            // An empty reply leaves the old items on screen and only reports the
                            // failure text.
                            myHandler.obtainMessage(8210).sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
                // The error path completes the refresh directly rather than through myHandler, and
                // leaves the pull mode unchanged.
                mListView.onRefreshComplete();
            }
        }
        );
        mQueue.add(stringRequest);
    }

    /**
     * Appends the page in mPage; the counter is rolled back when the request fails, not when the
     * page turns out empty.
     */
    private void API_order_getrequest_more() {
        StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/order/getrequest?cid=" + mCid + "&type=1&page=" + mPage,  //第一个参数就是URL
                //第二个参数是一个Listener匿名类对象，
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        ArrayList<OWNERRECEIVED> list = APPTools.getOwnerReceivedList(response);
                        if (list.size() > 0) {
                            // New items are appended after the existing ones; updateList then
                            // hands the same list to the adapter.
                            mRequestsList.addAll(list);

                            myHandler.obtainMessage(8212).sendToTarget();
                        } else {
                            // An empty page turns pull-up off. mPage keeps its advanced value
                            // until the next pull-down resets it.
                            myHandler.obtainMessage(8213).sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                UtilsTools.MsgBox(mContext, "网络错误");
                // Undoes the increment made before the request, so retrying asks for the same page
                // again.
                mPage = mPage - 1;
                mListView.onRefreshComplete();
            }
        }
        );
        mQueue.add(stringRequest);
    }

    /**
     * Runs only for code 8192. It closes the progress dialog, chooses the pull mode from the first
     * result size, and builds a fresh adapter over the list.
     */
    private void initListView() {
        stopProgressDialog();

        if (mRequestsList.size() < 15) {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
        }

        mAdapter = new AdapterOwnerReceived(mRequestsList, mContext, mQueue);
        mListView.setAdapter(mAdapter);

        if (mRequestsList.size() == 0) {
            UtilsTools.MsgBox(mContext, "暂无更多用车请求");
        }
    }

    /**
     * Reuses the adapter when one exists. Otherwise it creates one, which happens when the initial
     * load was empty or skipped and a later refresh brought data.
     */
    private void updateList() {
        if (mAdapter != null) {
            mAdapter.setDataList(mRequestsList);
        } else {
            mAdapter = new AdapterOwnerReceived(mRequestsList, mContext, mQueue);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.owner_received_back:
                this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * The dialog is created lazily and kept. stopProgressDialog nulls it after dismissing, so the
     * next start creates a new one.
     */
    private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(mContext);
            progressDialog.setMessage("正在加载中...");
        }

        progressDialog.show();
    }

    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Closes the screen with the same slide animation as the back button in the layout instead of
     * the default transition.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
