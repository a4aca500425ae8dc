/*
 * Shows each rent request with the renter's avatar, name and rental period, and sends the owner's
 * refuse or accept answer to the server. Both buttons post the row's request through the
 * RequestQueue the screen passes in. When the reply contains "succ", that item is removed from the
 * data list and the list redraws. Otherwise the "errormsg" field of a JSON reply, if present, is
 * shown in a message box.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import constants.SysConfig;

import entity.OWNERRECEIVED;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

/**
 * List adapter for the rent requests an owner received; items are OWNERRECEIVED. The owner
 * refuses or accepts each request, and an answered request leaves the list.
 */
public class AdapterOwnerReceived extends CustomBaseAdapter {

	private String TAG = "dalrinex";

	/**
	 * This is the screen's queue, and every answer request goes into it. The adapter builds no
	 * queue of its own.
	 */
	private RequestQueue mQueue;

	public AdapterOwnerReceived(List<OWNERRECEIVED> mlist, Context context, RequestQueue queue) {
		super(context, mlist);
		mQueue = queue;
	}

	public static class ViewHolder {
		public ImageView img;
		public TextView renter;
		public TextView time;
		public TextView refuse;
		public TextView accept;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_request_owner_received, null);
			holder.img = (ImageView) convertView.findViewById(R.id.item_request_owner_img);
			holder.renter = (TextView) convertView.findViewById(R.id.item_request_owner_renter);
			holder.time = (TextView) convertView.findViewById(R.id.item_request_owner_time);
			holder.refuse = (TextView) convertView.findViewById(R.id.item_request_owner_refuse);
			holder.accept = (TextView) convertView.findViewById(R.id.item_request_owner_accept);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the anonymous click listeners below can capture the item of this bind.
		final OWNERRECEIVED info = (OWNERRECEIVED) getDataList().get(position);
		ImageLoaderUtil.loadImageUser(info.avator_big, holder.img);
		holder.renter.setText(info.name);
		// The period is the start time and end time, each formatted by Timestamp_to_String3 and
		// joined by " - ".
		holder.time.setText(UtilsTools.Timestamp_to_String3(info.start_time) + " - "
				+ UtilsTools.Timestamp_to_String3(info.end_time));

		// Listeners are set on every bind so they answer the request this row shows now.
		holder.refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Response code 2 refuses the request and 1 accepts it.
				API_order_disposerequest(info, 2);
			}
		});
		holder.accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				API_order_disposerequest(info, 1);
			}
		});
		return convertView;
	}

	/**
	 * Posts the owner's answer to one request and, on success, removes that request from the list.
	 */
	private void API_order_disposerequest(final OWNERRECEIVED info, final int result) {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, SysConfig.APIhost
				+ "/order/disposerequest", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// Success is a plain substring test on the raw reply, with no JSON parsing. The
				// item is removed by object, so the right entry goes even if positions changed
				// after the row was bound.
				if (response.contains("succ")) {
					getDataList().remove(info);
					notifyDataSetChanged();
				} else {
					// A failure reply that is not JSON only prints a stack trace, and JSON without
					// "errormsg" shows nothing.
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							UtilsTools.MsgBox(getContext(), jo.getString("errormsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, error.getMessage(), error);
				UtilsTools.MsgBox(getContext(), "网络错误");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Both values go as form fields: broadcast_id is the request's id, and response is
				// the answer code as text, for example "2" for a refusal.
				Map<String, String> map = new HashMap<String, String>();
				map.put("broadcast_id", info.id);
				map.put("response", result + "");
				return map;
			}
		};
		mQueue.add(stringRequest);
	}
}
