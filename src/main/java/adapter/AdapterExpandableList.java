/*
 * Shows an owner's pending rental requests as an expandable list. Each group is one
 * OwnerRequestNew whose header shows brand, category and license, and its children are the REQUSET
 * entries in its request_list. Child rows carry refuse and accept buttons that post the decision
 * to the order/disposerequest endpoint through this adapter's own Volley queue. On a success reply
 * the request is removed from its group, a group left empty is dropped from the shared data list,
 * and the list is redrawn. Tapping the avatar opens the requester's evaluation screen, and the
 * phone icon asks for confirmation before dialing.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;
import cn.dalrinex.UserEvaDetailRenterActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.SysConfig;

import entity.OwnerRequestNew;
import entity.REQUSET;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class AdapterExpandableList extends BaseExpandableListAdapter {

	private String TAG="dalrinex";

	/**
	 * Held by reference, so removals after a successful reply also change the list the caller
	 * passed in.
	 */
	private ArrayList<OwnerRequestNew> data;
	private Context mContext;
	/**
	 * Used only by API_order_disposerequest; Volley runs the requests off the main thread and
	 * delivers their callbacks on it.
	 */
	private RequestQueue mQueue;

	public AdapterExpandableList(Context context,
			ArrayList<OwnerRequestNew> data) {
		this.data = data;
		this.mContext = context;
		
		mQueue = Volley.newRequestQueue(mContext);

	}

	@Override
	public REQUSET getChild(int groupPosition, int childPosition) {
		return data.get(groupPosition).request_list.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds returns false, so the list does not expect ids
		// to survive removals.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows are reused without a holder, so every call looks up the views again and
		// replaces all listeners with ones bound to the current positions.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_order_children, null);
		}

		TextView tv_name = (TextView) convertView
				.findViewById(R.id.item_request_name);
		TextView tv_time = (TextView) convertView
				.findViewById(R.id.item_request_time);
		TextView tv_money = (TextView) convertView
				.findViewById(R.id.item_request_money);

		TextView tv_refuse = (TextView) convertView
				.findViewById(R.id.item_request_owner_refuse);
		TextView tv_agree = (TextView) convertView
				.findViewById(R.id.item_request_owner_accept);
		
		

		ImageView img_user = (ImageView) convertView.findViewById(R.id.item_request_img);
		
		String url = data.get(groupPosition).request_list.get(childPosition).avator_big;
		// Only URLs longer than one character are loaded; shorter ones leave the recycled image
		// view showing its old image.
		if(url.length()>1){
			ImageLoaderUtil.loadImage(url, img_user);
		}
		
		
		ImageView img_call = (ImageView) convertView.findViewById(R.id.item_request_call);

		tv_name.setText(data.get(groupPosition).request_list.get(childPosition).name);
		tv_time.setText(UtilsTools.Timestamp_to_String3(data
				.get(groupPosition).request_list.get(childPosition).start_time)
				+ " - "
				+ UtilsTools.Timestamp_to_String3(data.get(groupPosition).request_list
						.get(childPosition).end_time));
		tv_money.setText(data.get(groupPosition).request_list
				.get(childPosition).all_fee);

		// The listeners capture groupPosition and childPosition when the row is bound and read the
		// request id when tapped. Refuse sends 2 and accept sends 1 as the response value.
		tv_refuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				API_order_disposerequest(
						groupPosition,
						childPosition,
						data.get(groupPosition).request_list.get(childPosition).id,
						2);
			}
		});

		tv_agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				API_order_disposerequest(
						groupPosition,
						childPosition,
						data.get(groupPosition).request_list.get(childPosition).id,
						1);
			}
		});

		img_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes the requester's uid as the "Uid" extra. The cast needs the adapter to
				// have been built with an Activity context.
				mContext.startActivity(new Intent(mContext,UserEvaDetailRenterActivity.class).putExtra("Uid", data.get(groupPosition).request_list.get(childPosition).uid));
				((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		img_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The call intent is sent only after the user confirms in the dialog; the cancel
				// button has no listener and just closes it.
				new AlertDialog.Builder(mContext).setTitle("拨打电话: "+data.get(groupPosition).request_list.get(childPosition).phone)
						.setPositiveButton("拨打", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								// ACTION_CALL places the call straight away instead of opening the
								// dialer.
								intent.setAction("android.intent.action.CALL");
								intent.setData(Uri
										.parse("tel:"
												+data.get(groupPosition).request_list
												.get(childPosition).phone));
								mContext.startActivity(intent);

							}
						}).setNegativeButton("取消", null).show();
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int arg0) {
		// The child count is the current size of the group's request_list, so removing a request
		// and calling notifyDataSetChanged shrinks the group.
		return data.get(arg0).request_list.size();
	}

	@Override
	public OwnerRequestNew getGroup(int arg0) {
		return data.get(arg0);
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(int arg0) {
		return arg0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_order_group, null);
		}
		TextView tv_Car_info = (TextView) convertView
				.findViewById(R.id.item_title_info);

		ImageView img_arrow = (ImageView) convertView
				.findViewById(R.id.item_title_view);
		if (isExpanded) {
			img_arrow.setImageResource(R.drawable.up_g);
		} else {
			img_arrow.setImageResource(R.drawable.down_g);
		}

		tv_Car_info.setText(data.get(groupPosition).brand + " "
				+ data.get(groupPosition).category + " "
				+ data.get(groupPosition).license);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Rows cannot be selected; all interaction goes through the buttons and images inside
		// them.
		return false;
	}

	
	/**
	 * Posts the owner's decision for one request, sending id as broadcast_id and result as
	 * response. A reply counts as success if its text contains "succ". Otherwise it is parsed as
	 * JSON and any errormsg field is shown. A reply that is not JSON is only printed.
	 */
	private void API_order_disposerequest(final int groupPosition, final int childPosition,final String id, final int result) {// 车主处理租客的请求
		final OwnerRequestNew group = data.get(groupPosition);
		final REQUSET request = group.request_list.get(childPosition);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/disposerequest",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						if (response.contains("succ")) {
							// The request and its group are taken when the owner taps, so a reply
							// that comes after the list changed still removes that request.
							group.request_list.remove(request);
							// For example, a group with one request is left empty after success,
							// so the group itself is removed and getGroupCount no longer counts
							// its header.
							if (group.request_list.size() == 0) {
								data.remove(group);
							}
							// Removal shifts group and child positions, so the whole list is
							// redrawn and every listener is rebound with the new positions.
							notifyDataSetChanged();
						} else {
							JSONObject jo;
							try {
								jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									String msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext,msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network or HTTP error shows a generic network error message and
						// leaves the list unchanged, so the owner can tap again.
						Log.e("TAG", error.getMessage(), error);
						UtilsTools.MsgBox(mContext,"网络错误");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("broadcast_id", id);
				map.put("response", result + "");
				return map;
			}
		};
		// 将请求添加到传递请求的队列中
		mQueue.add(stringRequest);
	}

}
