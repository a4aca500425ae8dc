/*
 * Shows a renter's profile details and the evaluations listed for them, using type=2 on the
 * evaluation list endpoint. Loading is chained: onCreate shows a dialog and requests the user
 * info, and only when that parses does mHandler fill the profile views and send the first list
 * request. That request's callback closes the dialog and installs the adapter directly. A failed
 * profile load closes the dialog and disables pulling without asking for the list. Later pages
 * come from pull-to-load-more, driven by a static page counter and handler codes 262 and 263.
 */
package cn.dalrinex;

import adapter.AdapterOwnerEva;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.SysConfig;

import entity.EVALUATE;
import entity.USER;

import java.util.ArrayList;

import opt.APPTools;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class UserEvaDetailRenterActivity extends Activity implements View.OnClickListener {

	/**
	 * Starts empty and is never read from the intent, so the title stays blank until initUserView
	 * writes the fetched full name.
	 */
	private String name = "";
	private String uid = null;

	private RequestQueue mQueue;
	private Context mContext;
	/**
	 * Static and shared by all instances of this activity. onCreate resets it to 1, and the first
	 * list request carries no page, so pulls fetch page 2 onward.
	 */
	private static int mPage = 1;

	// control
	private ImageView eva_back;
	private TextView eva_name;
	private PullToRefreshListView eva_listView;

	// data
	private USER mUser = null;

	private ArrayList<EVALUATE> mEvaDataList;
	private AdapterOwnerEva mEvaAdapter;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_eva_detail_renter);
		mQueue = Volley.newRequestQueue(mContext);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			uid = getIntent().getStringExtra("Uid");
		}

		// An empty user object that the info parser fills in place; initUserView reads its fields
		// afterwards.
		mUser = new USER();

		eva_back = (ImageView) findViewById(R.id.renter_eva_detail_back);
		eva_name = (TextView) findViewById(R.id.renter_eva_detail_name);
		eva_listView = (PullToRefreshListView) findViewById(R.id.renter_eva_detail_list);
		eva_back.setOnClickListener(this);
		eva_name.setText(name != null ? name : "");

		mEvaDataList = new ArrayList<EVALUATE>();

		mPage = 1;
		eva_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		eva_listView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		eva_listView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		eva_listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		eva_listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		eva_listView.setScrollingWhileRefreshingEnabled(false);
		eva_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mPage = mPage + 1;
				apiGetRenterEvaListMore();
			}
		});

		// start loading data
		initData();
	}

	/**
	 * Only the first step runs here; the list request waits for the profile result in case 256.
	 */
	private void initData() {
		startProgressDialog();
		API_user_info();
	}

	private void initUserView() {

		((TextView) findViewById(R.id.renter_eva_detail_name)).setText(mUser.fullname);
		((TextView) findViewById(R.id.renter_eva_detail_idnumber)).setText("身份证号：" + mUser.idcard);
		((TextView) findViewById(R.id.renter_eva_detail_age)).setText(mUser.age);
		((TextView) findViewById(R.id.renter_eva_detail_drive_age)).setText(mUser.driving_age);
		((TextView) findViewById(R.id.renter_eva_detail_count)).setText(mUser.order_amount);
		// Gender code 1 and code 2 map to the two labels, and any other value shows the unknown
		// label.
		String gender = "未知";
		if (mUser.gender == 1) {
			gender = "男";
		} else if (mUser.gender == 2) {
			gender = "女";
		}
		((TextView) findViewById(R.id.renter_eva_detail_gender)).setText(gender);
	}

	/**
	 * 用户个人信息
	 */
	private void API_user_info() {
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost + "/user/info?" + "uid=" + uid
				+ "&from=order", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i("dalrinex", response);
				Message message = new Message();
				// On failure, 257 closes the dialog and the list is not requested.
				if (APPTools.getUserInfofromSource(response, mUser, null)) {
					message.what = 256;
				} else {
					message.what = 257;
				}
				mHandler.sendMessage(message);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure takes the same path as a parse failure.
				Log.e("TAG", error.getMessage(), error);
				mHandler.obtainMessage(257).sendToTarget();
			}
		});
		mQueue.add(stringRequest);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// The profile succeeded, so the views are filled first and then the list request
			// starts. The dialog stays up until the list callback closes it.
			case 256: {
				initUserView();
				API_evaluationlist();
				break;
			}
			case 257:
				stopProgressDialog();
				eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
				break;
			case 262:
				// Reached only after a pull, which relies on the adapter built from the first list
				// response; the appended rows are pushed to it.
				mEvaAdapter.setDataList(mEvaDataList);
				eva_listView.onRefreshComplete();
				break;
			case 263:
			case 264:
				eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
				eva_listView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}

		progressDialog.show();
	}

	/**
	 * Dismisses any existing dialog and drops the reference, so startProgressDialog makes a new
	 * one next time.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void API_evaluationlist() {
		StringRequest request = new StringRequest(SysConfig.APIhost + "/order/evaluationlist?uid=" + uid + "&type=2",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("dalrinex", response);
						// Volley delivers this callback on the main thread, so the views are
						// updated here instead of through mHandler.
						stopProgressDialog();
						mEvaDataList = APPTools.getEvaluateList(response);
						if (mEvaDataList.size() > 0) {
							// Fewer than 15 rows disables pulling: 9 rows means no more pages,
							// while 15 leaves load-more on. An empty response changes neither the
							// adapter nor the mode set in onCreate.
							if (mEvaDataList.size() < 15) {
								eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
							} else {
								eva_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							}
							mEvaAdapter = new AdapterOwnerEva(mContext, mEvaDataList);
							eva_listView.setAdapter(mEvaAdapter);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						UtilsTools.MsgBox(mContext, "网络错误");
						stopProgressDialog();
						// After a failed first load, no pull is offered.
						eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
				});
		mQueue.add(request);
	}

	private void apiGetRenterEvaListMore() {
		StringRequest request = new StringRequest(SysConfig.APIhost + "/order/evaluationlist?uid=" + uid + "&type=2"
				+ "&page=" + mPage, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Each page is parsed on its own. Only a non-empty page is appended to the list
				// the adapter holds; an empty page posts 263, which ends paging.
				ArrayList<EVALUATE> list = APPTools.getEvaluateList(response);
				if (list.size() > 0) {
					mEvaDataList.addAll(list);
					mHandler.obtainMessage(262).sendToTarget();
				} else {
					mHandler.obtainMessage(263).sendToTarget();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				UtilsTools.MsgBox(mContext, "网络错误");
				// Steps the page back so the next pull retries it; for example, a failed page 2
				// returns mPage to 1.
				mPage = mPage - 1;
				eva_listView.onRefreshComplete();
			}
		});
		mQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.renter_eva_detail_back: {
			finish();
			// Calls finish() and then the slide animation, the same order as onBackPressed.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
		default:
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
