/*
 * Edits the current car's description and saves it to the server. onCreate fills the EditText from
 * mApp.mCar_current.description. The confirm tap trims the input, rejects empty text, finishes at
 * once when the text is unchanged, and otherwise posts cid and description. The response listener
 * routes success and failure through myHandler as messages 7 and 8, and only message 7 copies the
 * text into the shared car object, sets RESULT_OK and closes.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 给车主添加爱车描述
 */
public class OwnerCarDescribeActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private APP mApp;
	private EditText ET_desc;

	private String TAG = "dalrinex";
    private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_owner_car_describe);
		mApp = (APP) getApplication();
	     mQueue = Volley.newRequestQueue(mContext);
	     ET_desc = (EditText) findViewById(R.id.owner_car_describe_edittext);
		findViewById(R.id.owner_car_describe_back).setOnClickListener(this);
		findViewById(R.id.owner_car_describe_ok).setOnClickListener(this);
		ET_desc.setText(mApp.mCar_current.description);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.owner_car_describe_back:
            finish(); 
			break;
		case R.id.owner_car_describe_ok:
			// Example: a stored description "red sedan" and an input of " red sedan " trim to
			// equal strings, so no request is sent.
			if (getDescribeTV().length()<1) {
				UtilsTools.MsgBox(mContext, "请描述您的爱车!");
				return;
			}
			if (getDescribeTV().equals(mApp.mCar_current.description)) {
				finish();
				return;
			}
			API_car_describe();	
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 更新服务器上的爱车描述信息
	 */
	private void API_car_describe() {
		// The POST form body comes from getParams, which Volley calls when it sends the request,
		// so the description is the EditText content at send time.
		StringRequest stringRequest = new StringRequest(
				Request.Method.POST,
				SysConfig.APIhost+"/car/description",
				 new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		    	Log.i(TAG,response);
		    	// Any response containing "succ" counts as success. Otherwise failure message 8 is
		    	// posted, and an errormsg field is also shown if the body is JSON that carries
		    	// one.
		    	if (response.contains("succ")) {
		    		myHandler.obtainMessage(7).sendToTarget();	
				}else {
					myHandler.obtainMessage(8).sendToTarget();	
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
		    }
		}, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            Log.e("TAG", error.getMessage(), error);
		            UtilsTools.MsgBox(mContext, "网络错误");
		        }
		    }){    
		        @Override    
		        protected Map<String,String> getParams() throws AuthFailureError {            
		            Map<String,String> map = new HashMap<String, String>();    
		            map.put("cid",mApp.mCar_current.cid);    
		            map.put("description",getDescribeTV());
		            return map;    
		        }
		    };    
	    	mQueue.add(stringRequest);
	}
	
	
	/**
	 * Message 7 commits the new description and closes the page with RESULT_OK; message 8 only
	 * asks the user to retry, keeping the edit in place.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
			switch (msg.what) {
			case 7://设置描述成功
				UtilsTools.MsgBox(mContext, "设置描述成功");
				// The stored description changes only after the server has accepted it.
				mApp.mCar_current.description = getDescribeTV();
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			case 8://设置描述失败
				UtilsTools.MsgBox(mContext, "设置描述失败，请重试");
				break;

			default:
				break;
			}
		}
	};

	
	/**
	 * 获取desc中输入的内容
	 */
	protected String getDescribeTV(){
		// Leading and trailing spaces are dropped, so input of only spaces counts as empty.
		return ET_desc.getText().toString().trim();
	}

	
	/**
	 * System back leaves without saving and without setting a result.
	 */
	@Override//响应系统返回键
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
