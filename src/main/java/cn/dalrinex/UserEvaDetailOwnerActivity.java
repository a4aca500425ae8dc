/*
 * Shows the evaluations listed for one user, fetched from the evaluation list endpoint with
 * type=1, under that user's name and a rounded avatar. onCreate reads the name, uid and image URL
 * from the launching intent, shows a loading dialog, and puts the first list request and the
 * avatar request on one Volley queue. The list callbacks post message codes to mHandler, which
 * closes the dialog, installs the adapter and turns pull-to-load-more on or off. Each pull raises
 * the static page counter and fetches that page, and any rows it returns are appended to the list
 * the adapter already holds.
 */
package cn.dalrinex;

import adapter.AdapterOwnerEva;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.SysConfig;

import entity.EVALUATE;

import java.util.ArrayList;

import opt.APPTools;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshListView;

import tools.CustomProgressDialog;
import tools.UtilsTools;

public class UserEvaDetailOwnerActivity extends Activity implements View.OnClickListener {

	private RequestQueue mQueue;
	private Context mContext;
	/**
	 * Static, so every instance of this activity shares one counter. onCreate resets it to 1, and
	 * the first request sends no page parameter, so the first pull asks for page 2.
	 */
	private static int mPage = 1;

	private String name = null;
	private String uId = null;
	private String avatorBig = null;

	// control
	private ImageView eva_back;
	private TextView eva_name;
	private ImageView eva_user;
	private PullToRefreshListView eva_listView;

	// data
	private ArrayList<EVALUATE> mEvaDataList;
	private AdapterOwnerEva mEvaAdapter;

	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_eva_detail_owner);
		mQueue = Volley.newRequestQueue(mContext);

		// Extras are read only when the intent carries a bundle. Without one, name, uId and
		// avatorBig stay null and the title shows empty.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			name = getIntent().getStringExtra("Name");
			uId = getIntent().getStringExtra("Uid");
			avatorBig = getIntent().getStringExtra("Img");
		}

		eva_back = (ImageView) findViewById(R.id.owner_eva_detail_back);
		eva_name = (TextView) findViewById(R.id.owner_eva_detail_name);
		eva_user = (ImageView) findViewById(R.id.owner_eva_detail_user);
		eva_listView = (PullToRefreshListView) findViewById(R.id.owner_eva_detail_list);
		eva_back.setOnClickListener(this);
		eva_name.setText(name != null ? name : "");

		mEvaDataList = new ArrayList<EVALUATE>();

		// show loading
		showDialog();
		API_evaluationlist();

		mPage = 1;
		// Only the bottom pull is enabled: pulling up past the last row loads the next page, and
		// the three labels are shown while pulling, on release and while loading.
		eva_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		eva_listView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		eva_listView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		eva_listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多数据");
		eva_listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		eva_listView.setScrollingWhileRefreshingEnabled(false);
		eva_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is advanced before the request is sent and stepped back when that
				// request fails, so the next pull asks for the same page.
				mPage = mPage + 1;
				apiGetOwnerEvaListMore();
			}
		});

		// 加载用户头像
		ImageRequest imgRequest = new ImageRequest(avatorBig, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bit) {
				// The picture is rounded before display; the request caps decoding at 72 by 72
				// pixels in ARGB_8888.
				Bitmap bm = UtilsTools.toRoundBitmap(bit);
				eva_user.setImageBitmap(bm);
			}
		}, 72, 72, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

			// A failed avatar load is ignored, so the image view keeps what the layout gives it.
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		});
		mQueue.add(imgRequest);
	}

	/**
	 * Runs on the main thread. Codes 5 and 6 end the first load, 262 and 263 end a load-more pull,
	 * and other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 5: {
				cancelDialog();
				// Fifteen rows is the threshold for offering more: a first page of 12 rows
				// disables pulling, while one of 15 or more keeps it on.
				if (mEvaDataList.size() < 15) {
					eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
				} else {
					eva_listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}
				// The adapter wraps mEvaDataList itself, so pages appended to that list later
				// reach it through setDataList in case 262.
				mEvaAdapter = new AdapterOwnerEva(mContext, mEvaDataList);
				eva_listView.setAdapter(mEvaAdapter);

				if (mEvaDataList.size() == 0) {
					UtilsTools.MsgBox(mContext, "暂无数据");
				}
				break;
			}
			case 6: {
				cancelDialog();
				eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
				break;
			}
			case 262:
				// Pushes the list, which now includes the appended page, to the adapter, then ends
				// the pull animation.
				mEvaAdapter.setDataList(mEvaDataList);
				eva_listView.onRefreshComplete();
				break;
			case 263:
			case 264:
				// An empty page means there is nothing more to fetch, so pulling is switched off.
				eva_listView.setMode(PullToRefreshBase.Mode.DISABLED);
				eva_listView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	private void showDialog() {
		// The dialog is created lazily and reused until cancelDialog drops it; the next showDialog
		// then builds a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(mContext);
			progressDialog.setMessage("加载中...");
		}
		progressDialog.show();
	}

	private void cancelDialog() {
		// Only a showing dialog is dismissed and released; a dialog that is not showing is kept.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void API_evaluationlist() {
		StringRequest request = new StringRequest(SysConfig.APIhost + "/order/evaluationlist?uid=" + uId + "&type=1",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Replaces the whole list, so the adapter built in case 5 holds this first
						// page.
						mEvaDataList = APPTools.getEvaluateList(response);
						if (mEvaDataList.size() > 0) {
							mHandler.obtainMessage(5).sendToTarget();// 有数据
						} else {// 无数据
							mHandler.obtainMessage(6).sendToTarget();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error ends the first load as an empty one does: the dialog
						// closes and pulling for more is off.
						UtilsTools.MsgBox(mContext, "网络错误");
						mHandler.obtainMessage(6).sendToTarget();
					}
				});
		mQueue.add(request);

	}

	private void apiGetOwnerEvaListMore() {
		StringRequest request = new StringRequest(SysConfig.APIhost + "/order/evaluationlist?uid=" + uId + "&type=1"
				+ "&page=" + mPage, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Parsed into a separate list, so an empty page leaves mEvaDataList as it was. A
				// non-empty page is appended and posts 262; an empty one posts 263.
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
				// For example, a failed page 3 sets mPage back to 2, so the next pull asks for
				// page 3 again; pulling stays enabled.
				mPage = mPage - 1;
				eva_listView.onRefreshComplete();
			}
		});
		mQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.owner_eva_detail_back: {
			finish();
			// The slide animation follows finish() so that it replaces the default exit
			// transition.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Plays the same slide-out as the back button in the title bar.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
