/*
 * Shows a user's car-rental orders under two roles (renter or owner) and three tabs (requests,
 * active orders, finished orders), loading each tab from the server with Volley. onResume calls
 * initData, which picks the role header. The role header then uses the stored table value to call
 * one tab method. Each tab method recolours the tabs, chooses between the flat and the expandable
 * list, and fires a GET request. Its callback closes the shared progress dialog, replaces the
 * backing list and attaches an adapter. Role and table are shared state: the tab methods read Role
 * to build URLs, and onItemClick reads table to choose the list and the detail screen.
 */
package cn.dalrinex;

import adapter.AdapterExpandableList;
import adapter.AdapterOrder;
import adapter.AdapterRenterReceived;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;
import entity.ORDER;
import entity.OwnerRequestNew;

import java.util.ArrayList;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.UtilsTools;

/**
 * 订单管理
 */
public class OrderManageNewActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private String TAG = "dalrinex";
	private Context mContext;

	/**
	 * The flat list serves renter requests and both order tabs; the expandable list is only shown
	 * for owner requests.
	 */
	protected ListView mListView;
	protected ExpandableListView mExListView;
	private AdapterOrder mAdapterOrder;
	protected AdapterExpandableList mAdapterEx;
	protected AdapterRenterReceived mAdapterRenter;
	private APP mApp;
	private RequestQueue mQueue;
	/**
	 * Created on demand by startProgressDialog and set back to null by stopProgressDialog, so the
	 * next start builds a new dialog.
	 */
	private CustomProgressDialog progressDialog = null;

	private TextView TV_owner, TV_renter;
	private TextView TV_request, TV_act, TV_finish;
	/**
	 * Each list is replaced wholesale by the parsed response of its own request; onItemClick
	 * indexes into mCarList or mOrderList.
	 */
	private ArrayList<ORDER> mOrderList;
	private ArrayList<CARINFO> mCarList;
	private ArrayList<OwnerRequestNew> mRequestList;

	/**
	 * ARGB values: the selected tab gets white background and main-colour text, unselected tabs
	 * get gray background and gray text.
	 */
	private static final int color_main = 0xFFFF6C00;
	private static final int color_gray = 0xFFF7F6F4;
	private static final int color_text = 0xFF898989;
	private static final int color_white = 0xFFFFFFFF;

	/**
	 * Role is SysConfig.RENTER or SysConfig.OWNER; table is one of the flags below and starts at 0
	 * (flag_car), so the first onResume opens the request tab.
	 */
	private int Role;
	private int table;
	/**
	 * Optional car id from the intent, used only to choose which owner group to expand.
	 */
	private String cid;
	private final static int flag_car = 0; // 车在申请
	private final static int flag_active = 1; // 有效订单
	private final static int flag_finished = 2; // 已完成的交易记录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_manage_new);
		initActivity();
	}

	/**
	 * Only wires views and reads intent extras; no data is fetched here because onResume triggers
	 * the first load.
	 */
	private void initActivity() {

		mApp = (APP) getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		cid = getIntent().getStringExtra("cid");
		mOrderList = new ArrayList<ORDER>();
		mCarList = new ArrayList<CARINFO>();
		mRequestList = new ArrayList<OwnerRequestNew>();

		TV_renter = (TextView) findViewById(R.id.order_mana_renter);
		TV_renter.setOnClickListener(this);
		TV_owner = (TextView) findViewById(R.id.order_mana_owner);
		TV_owner.setOnClickListener(this);

		TV_request = (TextView) findViewById(R.id.order_mana_request);
		TV_request.setOnClickListener(this);
		TV_act = (TextView) findViewById(R.id.order_mana_act);
		TV_act.setOnClickListener(this);
		TV_finish = (TextView) findViewById(R.id.order_mana_finish);
		TV_finish.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.order_mana_list);
		mExListView = (ExpandableListView) findViewById(R.id.order_mana_expandablelist);
		mListView.setOnItemClickListener(this);

		findViewById(R.id.order_mana_back).setOnClickListener(this);

		// Without a "role" extra the screen opens in renter mode.
		Role = getIntent().getIntExtra("role", SysConfig.RENTER);

	}

	/**
	 * Runs on every onResume, so returning from a detail screen refetches the current tab for the
	 * current role.
	 */
	private void initData() {
		if (Role == SysConfig.OWNER)
			OrderManageNewActivity.this.switch_Owner();
		else
			OrderManageNewActivity.this.switch_Renter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_mana_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.order_mana_act: // 有效
			switch_act();
			break;
		case R.id.order_mana_finish: // 完成
			switch_finish();
			break;
		case R.id.order_mana_renter: // 租车
			switch_Renter();
			break;
		case R.id.order_mana_owner: // 拥有
			switch_Owner();
			break;
		case R.id.order_mana_request: // 申请
			switch_request();
			break;
		default:
			break;
		}

	}

	// ListView点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent();
		// The row id, not the position, is used as the index; which list it indexes follows the
		// current table value.
		int index = (int) id;
		if (table == flag_car) { // 车辆在申请

			mIntent.setClass(mContext, CarDetailNewActivity.class);
			// In the request tab the flat list holds cars, so the car detail screen is opened in
			// payment mode with the car and broadcast ids.
			mIntent.putExtra("cid", mCarList.get(index).cid);
			mIntent.putExtra("for_pay", true);
			mIntent.putExtra("broadcast_id", mCarList.get(index).id);

		} else {
			mIntent.setClass(mContext, OrderDetailActivity.class);
			mIntent.putExtra("Oid", mOrderList.get(index).oid);
			mIntent.putExtra("Role", Role);
		}
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * The renter header gets the main colour and the owner header turns white, marking owner as
	 * selected. Role must be set before dispatching, because the tab methods read it to pick the
	 * URL and the list view.
	 */
	private void switch_Owner() { // 我的 拥有车辆的 车的租车管理
		this.startProgressDialog();

		TV_renter.setBackgroundColor(color_main);
		TV_renter.setTextColor(color_white);
		TV_owner.setBackgroundColor(color_white);
		TV_owner.setTextColor(color_main);
		Role = SysConfig.OWNER;
		switch (table) {
		case flag_car:
			switch_request();
			break;
		case flag_active:
			switch_act();
			break;
		case flag_finished:
			switch_finish();
			break;

		default:
			break;
		}

	}

	private void switch_Renter() { // 我租的 正在租 已发出请求 停车 记录

		this.startProgressDialog();

		// Mirror of switch_Owner: the renter header is selected and the owner header gets the main
		// colour.
		TV_owner.setBackgroundColor(color_main);
		TV_owner.setTextColor(color_white);
		TV_renter.setBackgroundColor(color_white);
		TV_renter.setTextColor(color_main);
		Role = SysConfig.RENTER;
		switch (table) {
		case flag_car:
			switch_request();
			break;
		case flag_active:
			switch_act();
			break;
		case flag_finished:
			switch_finish();
			break;

		default:
			break;
		}
	}

	private void switch_request() {

		// The caller has usually just shown the dialog; the field is then non-null, so the same
		// dialog is shown again and one stop in the callback dismisses it.
		this.startProgressDialog();

		TV_finish.setTextColor(color_text);
		TV_request.setTextColor(color_main);
		TV_act.setTextColor(color_text);
		TV_finish.setBackgroundColor(color_gray);
		TV_request.setBackgroundColor(color_white);
		TV_act.setBackgroundColor(color_gray);

		// Renters see their sent requests as a flat list; the owner branch below uses the grouped
		// expandable list instead.
		if (Role == SysConfig.RENTER) { // 租车
			// 查询已发出的请求
			mListView.setVisibility(View.VISIBLE);
			mExListView.setVisibility(View.GONE);
			table = flag_car;
			API_order_renter_getrequest();
		}
		if (Role == SysConfig.OWNER) {
			mListView.setVisibility(View.GONE);
			mExListView.setVisibility(View.VISIBLE);
			table = flag_car;
			API_order_owner_getrequest();
		}

	}

	private void switch_act() {

		this.startProgressDialog();

		// Active and finished orders use the flat list for both roles; only the query parameters
		// differ.
		mListView.setVisibility(View.VISIBLE);
		mExListView.setVisibility(View.GONE);
		TV_finish.setTextColor(color_text);
		TV_request.setTextColor(color_text);
		TV_act.setTextColor(color_main);
		TV_finish.setBackgroundColor(color_gray);
		TV_request.setBackgroundColor(color_gray);
		TV_act.setBackgroundColor(color_white);
		table = flag_active;
		// 根据角色查询有效订单
		API_order_list(flag_active);
	}

	private void switch_finish() {
		this.startProgressDialog();
		mListView.setVisibility(View.VISIBLE);
		mExListView.setVisibility(View.GONE);
		TV_finish.setTextColor(color_main);
		TV_request.setTextColor(color_text);
		TV_act.setTextColor(color_text);
		TV_finish.setBackgroundColor(color_white);
		TV_request.setBackgroundColor(color_gray);
		TV_act.setBackgroundColor(color_gray);
		table = flag_finished;
		// 根据角色查询已完成的订单
		API_order_list(flag_finished);
	}

	// 按角色和类型查询订单列表
	private void API_order_list(int type) {
		// The server takes 1 for renter and 2 for owner. For example, an owner on the finished tab
		// sends type=2&isrenter=2.
		int isrenter = 1;
		if (Role == SysConfig.OWNER)
			isrenter = 2;
		String URL = SysConfig.APIhost + "/order/list?uid=" + mApp.mUser.uid
				+ "&type=" + type + "&isrenter=" + isrenter;
		StringRequest stringRequest = new StringRequest(URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						OrderManageNewActivity.this.stopProgressDialog();
						// This clears the old list object before the field is pointed at the newly
						// parsed list.
						mOrderList.clear();
						mOrderList = APPTools.getOrderList(response);
						// An adapter is only rebuilt when rows came back; otherwise any errormsg
						// in the JSON body is shown, and the adapter from the previous load is
						// attached below.
						if (mOrderList.size() > 0) {
							mAdapterOrder = new AdapterOrder(mOrderList,
									mContext, Role);
						} else {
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
						// This runs for both branches, so an empty result still sets whatever
						// mAdapterOrder currently holds.
						mListView.setAdapter(mAdapterOrder);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络错误");
						OrderManageNewActivity.this.stopProgressDialog();
					}
				});
		mQueue.add(stringRequest);
	}

	// 租车 , 查询已发出的请求
	private void API_order_renter_getrequest() {
		// Renter requests use the getrequest endpoint with type=2, and the response is parsed into
		// car entries.
		String URL = SysConfig.APIhost + "/order/getrequest?uid="
				+ mApp.mUser.uid + "&type=2";
		StringRequest stringRequest = new StringRequest(URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						OrderManageNewActivity.this.stopProgressDialog();
						mCarList.clear();
						mCarList = APPTools.getRenterReserve(response);
						if (mCarList.size() > 0) {
							mAdapterRenter = new AdapterRenterReceived(
									mCarList, mContext);
						} else {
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
						mListView.setAdapter(mAdapterRenter);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络出错");
						OrderManageNewActivity.this.stopProgressDialog();
					}
				});
		mQueue.add(stringRequest);
	}

	// 车主 查询所有状态的订单
	private void API_order_owner_getrequest() {
		// Owner requests use the getrequestnew endpoint with type=1, and the response is parsed
		// into per-car groups.
		String URL = SysConfig.APIhost + "/order/getrequestnew?uid="
				+ mApp.mUser.uid + "&type=1";
		StringRequest stringRequest = new StringRequest(URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						OrderManageNewActivity.this.stopProgressDialog();
						mRequestList.clear();
						mRequestList = APPTools.getOwnerRequestNewList(response);
						if (mRequestList.size() > 0) {
							mAdapterEx = new AdapterExpandableList(mContext,
									mRequestList);
							mExListView.setAdapter(mAdapterEx);
							// With no usable cid the first group is opened. Otherwise the loop
							// keeps the last matching group, or 0 if none matches. For example, a
							// cid matching entries 1 and 3 expands group 3.
							if (cid == null || cid.length() <= 1) {
								mExListView.expandGroup(0);
							} else {
								int index = 0;
								for (int i = 0; i < mRequestList.size(); i++) {
									if (cid.equals(mRequestList.get(i).cid)) {
										index = i;
									}
								}
								mExListView.expandGroup(index); // 传入车列表顺序
							}
						} else {
							try {
								JSONObject jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// When the result is empty, the adapter from the previous successful
							// load (or null) is reattached.
							mExListView.setAdapter(mAdapterEx);

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext, "网络出错");
						OrderManageNewActivity.this.stopProgressDialog();
					}
				});
		mQueue.add(stringRequest);
	}

	/**
	 * The dialog is reused while it exists, so back-to-back calls before a stop show the same
	 * instance.
	 */
	private void startProgressDialog() {// 加载滚动条
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/**
	 * Nulling the field means a later start creates a fresh dialog rather than reshowing the
	 * dismissed one.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	@Override
	public void onBackPressed() {
		OrderManageNewActivity.this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
