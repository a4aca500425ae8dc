/*
 * Lists the user's bank cards with unbind and set-default actions, and sends both actions to the
 * server with Volley. getView gives each reused ViewHolder its current position and card before
 * update, so the click handlers act on the row being shown. Unbinding asks for a password in a
 * dialog, posts it, and on success removes the card from the adapter's list; setting the default
 * posts the card id and, on success, marks that row as the only default through a Handler.
 */
package adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalrinex.R;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import constants.APP;
import constants.SysConfig;

import entity.CARD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

public class AdapterCard extends CustomBaseAdapter {

	/**
	 * Supplies the signed-in user's uid for both requests.
	 */
	private APP mApp;
	/**
	 * Shared request queue passed in by the caller; both requests are added to it.
	 */
	private RequestQueue mQueue;
	private Context mContext;
	public AdapterCard(List<CARD> mlist, final Context context, APP app,RequestQueue queue) {
		super(context, mlist);
		mApp = app;
		mQueue = queue;
		mContext = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_card, null);
			holder = new ViewHolder(convertView);
			holder.setPosition(position);
			holder.setCard((CARD) getDataList().get(position));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Position and card must be reset on every bind, because the holder and its listeners
			// outlive the row they were created for.
			holder.setPosition(position);
			holder.setCard((CARD) getDataList().get(position));
		}
		holder.update();
		return convertView;
	}

	public class ViewHolder implements View.OnClickListener {
		private String TAG = "dalrinex";
		public TextView bankname;
		public TextView cardnumber;
		public TextView unbind;
		public TextView setdefault;
		private int mPosition;
		private CARD card;

		public ViewHolder(View v) {
			bankname = (TextView) v.findViewById(R.id.item_card_bankname);
			cardnumber = (TextView) v.findViewById(R.id.item_card_number);
			unbind = (TextView) v.findViewById(R.id.item_card_unbind);
			setdefault = (TextView) v.findViewById(R.id.item_card_setdefault);
			unbind.setOnClickListener(this);
			setdefault.setOnClickListener(this);
		}

		public void setPosition(int position) {
			mPosition = position;
		}

		public void setCard(CARD card) {
			this.card = card;
		}

		public void update() {
			bankname.setText(card.bankname != null ? card.bankname : "");
			cardnumber.setText(card.card != null ? card.card : "");
			// isdefault 1 hides the set-default button while keeping its space; any other value
			// shows it.
			if (card.isdefault == 1) {
				setdefault.setVisibility(View.INVISIBLE);
			} else {
				setdefault.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.item_card_unbind:
				final View view = getInflater().inflate(R.layout.mdialog_unbind_bank_car, null);
				final EditText inputET = (EditText) view.findViewById(R.id.dialog_unbind_input_et);
				AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				dialog.setView(view).setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						password = inputET.getText().toString().trim();
						// Only trimmed passwords of six or more characters are sent; shorter ones
						// just show a toast.
						if (password.length() > 5) {
							// The last argument passes whether the card is the default one; the
							// request does not read it.
							if (card.isdefault == 0) {
								apiUserUnbindBankCard(mApp.mUser.uid, card.id, password, false);
							} else {
								apiUserUnbindBankCard(mApp.mUser.uid, card.id, password, true);
							}
						} else {
							Toast.makeText(getContext(), "请输入有效的密码", Toast.LENGTH_SHORT).show();
						}
					}
				}).setPositiveButton("取消", null).show();

				break;
			case R.id.item_card_setdefault:
				apiUserSetDefaultBankCard();
				break;
			}
		}

		private String password;
		/**
		 * Created while the holder is built inside getView, so it runs on that thread's looper;
		 * only message 7 is acted on and every other code is ignored.
		 */
		private Handler mHandler = new Handler() {
			public void dispatchMessage(android.os.Message msg) {
				switch (msg.what) {
				case 7:
					Toast.makeText(getContext(), "设置成功", Toast.LENGTH_LONG).show();
					// Requires the data list to be an ArrayList. Example: with three cards and
					// mPosition 1, the flags become 0, 1, 0, so exactly this row is the default.
					ArrayList<CARD> cards = (ArrayList<CARD>) getDataList();
					for (int i = 0; i < cards.size(); i++) {
						if (i == mPosition) {
							cards.get(i).isdefault = 1;
						} else {
							cards.get(i).isdefault = 0;
						}
					}
					setDataList(cards);
					break;
				default:
					break;
				}
			}

			;
		};

		private void apiUserUnbindBankCard(final String uId,
				final String cardId, final String password,
				final boolean showDialog) {
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					SysConfig.APIhost + "/user/unbindtbank",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.i(TAG, response);
							// Success is detected by the substring "succ" anywhere in the body;
							// anything else is parsed as JSON and its errormsg, if present, is
							// shown, while bodies that fail to parse are only logged.
							if (response.contains("succ")) {
								Toast.makeText(getContext(), "解绑成功",
										Toast.LENGTH_LONG).show();
								// Removes the card held by this holder, matched by equals in the
								// list, then refreshes the rows.
								getDataList().remove(card);
								notifyDataSetChanged();
							} else {
								try {
									JSONObject jo = new JSONObject(response);
									if (jo.has("errormsg")) {
										String msg = jo.getString("errormsg");
										UtilsTools.MsgBox(getContext(), msg);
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
							UtilsTools.MsgBox(getContext(), "网络错误");
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// Sent as form parameters of the POST body: user id, card id and the entered
					// password.
					Map<String, String> map = new HashMap<String, String>();
					map.put("uid", uId);
					map.put("userbankid", cardId);
					map.put("password", password);
					return map;
				}
			};
			mQueue.add(stringRequest);
		}

		private void apiUserSetDefaultBankCard() {
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					SysConfig.APIhost + "/user/defaultbank",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.i(TAG, response);
							if (response.contains("succ")) {
								// The result goes through mHandler so the list update and toast
								// run on the handler's thread.
								mHandler.obtainMessage(7).sendToTarget();
							} else {
								mHandler.obtainMessage(8).sendToTarget();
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
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// Uses the holder's current card and the signed-in user's uid.
					Map<String, String> map = new HashMap<String, String>();
					map.put("uid", mApp.mUser.uid);
					map.put("userbankid", card.id);
					return map;
				}
			};
			mQueue.add(stringRequest);
		}
	}
}
