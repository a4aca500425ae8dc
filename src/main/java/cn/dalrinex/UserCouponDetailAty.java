/*
 * Shows one coupon's details, fetched by the couponId intent extra, and lets the user spend points
 * on it. onCreate reads the id and starts the detail request. resolveJson turns the response into
 * mCoupon, and updateView fills the big image and four text views. The exchange button acts only
 * once mCoupon is set. It asks for confirmation, compares the user's score with the coupon amount,
 * posts the exchange, and on success lowers the score kept in the application object.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CouponDetail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class UserCouponDetailAty extends Activity implements View.OnClickListener{
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue; // Volley请求队列
	
	private CouponDetail mCoupon;
	
	private ImageView couponDetailImg;// 优惠卷大图
	private TextView couponDetailDescription;//优惠卷描述
	private TextView couponDetailWhere;//兑换范围
	private TextView couponDetailHow;//兑换方法
	private TextView couponDetailNotice;//注意事项
	/**
	 * Used both as the id query parameter of the detail request and as the coupon parameter of the
	 * exchange post.
	 */
	private String couponId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_coupon_detail);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		couponId = getIntent().getStringExtra("couponId");
		couponDetailImg = (ImageView) findViewById(R.id.couponDetailImg);
		couponDetailDescription = (TextView) findViewById(R.id.couponDetailDescription);
		couponDetailWhere = (TextView) findViewById(R.id.couponDetailWhere);
		couponDetailHow = (TextView) findViewById(R.id.couponDetailHow);
		couponDetailNotice = (TextView) findViewById(R.id.couponDetailNotice);
		findViewById(R.id.couponDetailBack).setOnClickListener(this);
		findViewById(R.id.couponDetailConvert).setOnClickListener(this);
		API_getCouponDetail();
	}

	/**
	 * A parsed coupon is shown at once. A response without one shows its errormsg if present, and
	 * a network failure shows a fixed message. mCoupon stays null in both failure cases, which
	 * keeps the exchange button inactive.
	 */
	private void API_getCouponDetail(){
		//======================================获取代金券详情 接口======================================
		StringRequest request = new StringRequest(SysConfig.APIhost
				+ "/user/couponinfo?id=" +  couponId,          
				new Response.Listener<String>() {        
					@Override                                    
					public void onResponse(String response) {
						mCoupon = resolveJson(response);
						if (mCoupon != null) {
							updateView(mCoupon);
						}else {
							JSONObject obj;
							try {
								obj = new JSONObject(response);
								if (obj.has("errormsg")) {
									UtilsTools.MsgBox(mContext, obj.getString("errormsg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} 
				}, new Response.ErrorListener() {       
					@Override                           
					public void onErrorResponse(VolleyError error) {
						UtilsTools.MsgBox(mContext, "网络错误");
					}
				});
		mQueue.add(request);  
	}
	
	/**
	 * Posts uid and the coupon id. Success is a substring match on succ. The local score is then
	 * reduced by the amount without reloading the user: a score of 500 with an amount of 200
	 * leaves 300.
	 */
	private void API_exchangeCoupon(){
		StringRequest stringRequest = new StringRequest(Request.Method.POST,          
				SysConfig.APIhost + "/user/exchangecoupon",        
				new Response.Listener<String>() {       
					@Override                           
					public void onResponse(String response) {
						if (response.contains("succ")) {
							mApp.mUser.score -=Integer.parseInt(mCoupon.getAmount()); //刷新app中user的积分信息
							UtilsTools.MsgBox(mContext, "兑换成功");
						}else{
							JSONObject obj;
							try {
								obj = new JSONObject(response);
								if (obj.has("errormsg")) {
									UtilsTools.MsgBox(mContext, obj.getString("errormsg"));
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
				})
		 {                                   
			@Override                                
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("coupon", couponId);
				return map;
			}
		};
		mQueue.add(stringRequest);    
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so a missing text becomes an empty string
	 * rather than a null passed to setText.
	 */
	public void updateView(CouponDetail coupon){
		ImageLoaderUtil.loadImage(coupon.getImage_big(), couponDetailImg);
		couponDetailDescription.setText(!TextUtils.isEmpty(coupon.getDescription()) ? coupon.getDescription() : "");
		couponDetailWhere.setText(!TextUtils.isEmpty(coupon.getWhere()) ? coupon.getWhere() : "");
		couponDetailHow.setText(!TextUtils.isEmpty(coupon.getHow()) ? coupon.getHow() :"");
		couponDetailNotice.setText(!TextUtils.isEmpty(coupon.getNotice()) ? coupon.getNotice() : "");
	}
	
	/**
	 * Returns null when the object has no id key or when any field read fails. getString and
	 * getLong throw JSONException for a missing or unconvertible key, so one absent field, such as
	 * notice, discards the whole coupon.
	 */
	private CouponDetail resolveJson(String response){
		CouponDetail coupon;
		try {
			JSONObject obj = new JSONObject(response);
			if (obj.has("id")) {
				coupon = new CouponDetail();
				coupon.setId(obj.getString("id"));
				coupon.setTitle(obj.getString("title"));
				coupon.setNumber(obj.getString("number"));
				coupon.setImage(obj.getString("image"));
				coupon.setFace_value(obj.getString("face_value"));
				coupon.setAmount(obj.getString("amount"));
				coupon.setDescription(obj.getString("description"));
				coupon.setType(obj.getString("type"));
				// Time fields are read as numbers, so each must convert to a long or the whole
				// parse fails.
				coupon.setAdd_time(obj.getLong("add_time"));
				coupon.setConvertible_start(obj.getLong("convertible_start"));
				coupon.setConvertible_end(obj.getLong("convertible_end"));
				coupon.setConvertible_times(obj.getString("convertible_times"));
				coupon.setUsable_time(obj.getString("usable_time"));
				coupon.setUsable_start(obj.getLong("usable_start"));
				coupon.setUsable_end(obj.getLong("usable_end"));
				coupon.setStatus(obj.getString("status"));
				coupon.setWhere(obj.getString("where"));
				coupon.setHow(obj.getString("how"));
				coupon.setNotice(obj.getString("notice"));
				coupon.setImage_small(obj.getString("image_small"));
				coupon.setImage_big(obj.getString("image_big"));
			}else 
				coupon = null;
		} catch (JSONException e) {
			e.printStackTrace();
			coupon = null;
		}
		return coupon;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.couponDetailBack://返回
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.couponDetailConvert: //使用积分兑换
			if (mCoupon == null) // 详情尚未加载
				break;
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("是否花费" + mCoupon.getAmount() +"积分兑换此优惠券？")
			.setPositiveButton("兑换", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both values are whole numbers of points. An amount of 200 against a score of
					// 150 shows 您的积分不足 and sends no request.
					if (mApp.mUser.score >= Integer.parseInt(mCoupon.getAmount())) {
						API_exchangeCoupon();
						
					}else {
						UtilsTools.MsgBox(mContext, "您的积分不足");
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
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
