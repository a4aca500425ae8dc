/*
 * Shows the signed-in user's profile from mApp.mUser and opens the coupon, score and evaluation
 * screens. The text and badges are set only in onCreate, so changes to mUser made while this
 * screen is open are not shown until it is created again. The avatar is fetched with Volley and
 * shown as a round bitmap.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;

import tools.UtilsTools;

/**
 * 个人资料：头像、手机号、认证身份、积分、代金券，以及三类评价的入口（UserEvaluateActivity 的 Type）
 */
public class UserDetailActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_user_detail);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);

		findViewById(R.id.user_de_back).setOnClickListener(this);
		findViewById(R.id.user_de_cash_coupon_ll).setOnClickListener(this);
		findViewById(R.id.user_de_score_ll).setOnClickListener(this);
		findViewById(R.id.user_de_assess).setOnClickListener(this);
		findViewById(R.id.user_de_from_renter).setOnClickListener(this);
		findViewById(R.id.user_de_from_owner).setOnClickListener(this);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.user_de_phone)).setText(mApp.mUser.phone);
		((TextView) findViewById(R.id.user_de_score)).setText("积分  " + mApp.mUser.score);
		((TextView) findViewById(R.id.user_de_score_tv)).setText(mApp.mUser.score + "分");
		((TextView) findViewById(R.id.user_de_cash_coupon)).setText(mApp.mUser.coupon_num + "张");
		// Each badge changes only when its flag is exactly 1; any other value leaves the layout's
		// default image.
		if (mApp.mUser.flag_renter == 1) {
			((ImageView) findViewById(R.id.user_de_renter)).setImageResource(R.drawable.renter);
		}
		if (mApp.mUser.flag_owner == 1) {
			((ImageView) findViewById(R.id.user_de_owner)).setImageResource(R.drawable.owner2);
		}
		// 头像圆形显示，加载失败时保留原图
		ImageRequest imgRequest = new ImageRequest(mApp.mUser.avator_big, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bit) {
				((ImageView) findViewById(R.id.user_de_user)).setImageBitmap(UtilsTools.toRoundBitmap(bit));
			}
		}, 188, 188, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		mQueue.add(imgRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_de_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			// Returns early so that the forward slide at the end does not override the back slide
			// already applied.
			return;
		case R.id.user_de_cash_coupon_ll:
			startActivity(new Intent(mContext, UserCouponActivity.class));
			break;
		case R.id.user_de_score_ll:
			startActivity(new Intent(mContext, UserScoreDetailActivity.class));
			break;
		case R.id.user_de_from_renter:// 来自约客的评价
			// The three evaluation entries open the same activity and differ only in the Type
			// extra, which that screen reads to choose its list.
			startActivity(new Intent(mContext, UserEvaluateActivity.class).putExtra("Type", 1));
			break;
		case R.id.user_de_from_owner:// 来自车主的评价
			startActivity(new Intent(mContext, UserEvaluateActivity.class).putExtra("Type", 2));
			break;
		case R.id.user_de_assess:// 给他人的评价
			startActivity(new Intent(mContext, UserEvaluateActivity.class).putExtra("Type", 3));
			break;
		default:
			// Unknown ids also return here, so only the five branches that open a screen get the
			// forward slide.
			return;
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
