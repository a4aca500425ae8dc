/*
 * Feedback form: the trimmed text is checked for content, then posted with the user's uid to
 * /user/feedback. A success reply thanks the user and closes the screen; otherwise the server's
 * errormsg, if there is one, is shown.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.UtilsTools;

/**
 * 意见反馈
 */
public class UserSuggestActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;
	private EditText ET_suggest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_suggest);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		ET_suggest = (EditText) findViewById(R.id.user_suggest_edittext);
		findViewById(R.id.user_suggest_back).setOnClickListener(this);
		findViewById(R.id.user_suggest_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_suggest_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.user_suggest_ok:
			// The text is trimmed, so input made only of spaces or newlines counts as empty and
			// nothing is sent.
			if (getSuggest().length() < 1) {
				UtilsTools.MsgBox(mContext, "请输入您的意见或建议");
				return;
			}
			API_user_feedback();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the field fresh on every call; getParams calls it again when Volley builds the request
	 * body.
	 */
	private String getSuggest() {
		return ET_suggest.getText().toString().trim();
	}

	/**
	 * 提交反馈
	 */
	private void API_user_feedback() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/user/feedback", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				// Success is any body that contains "succ"; other bodies are parsed as JSON for an
				// errormsg, and a body that is not JSON is only logged.
				if (response.contains("succ")) {
					UtilsTools.MsgBox(mContext, "感谢您的反馈");
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							UtilsTools.MsgBox(mContext, jo.getString("errormsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// This screen shows no progress dialog, so a failed request only logs and shows
				// the message.
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("content", getSuggest());
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
