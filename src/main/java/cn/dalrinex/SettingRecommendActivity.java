/*
 * Shows recommended apps: two thumbnails act as tabs, and tapping one sets the large image and the
 * description at the top.
 */
package cn.dalrinex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 应用推荐：点选下方的应用，上方显示它的图片和介绍
 */
public class SettingRecommendActivity extends Activity implements View.OnClickListener {

	private ImageView mImg;
	private TextView mDes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_recommend);
		mImg = (ImageView) findViewById(R.id.recommend_img);
		mDes = (TextView) findViewById(R.id.recommend_des);
		((ImageView) findViewById(R.id.recommend_360)).setImageResource(R.drawable.other_360);
		((ImageView) findViewById(R.id.recommend_tianji)).setImageResource(R.drawable.tianji);
		findViewById(R.id.recommend_back).setOnClickListener(this);
		findViewById(R.id.recommend_360).setOnClickListener(this);
		findViewById(R.id.recommend_tianji).setOnClickListener(this);
		// Runs the 360 branch once so that the page opens with that app selected rather than with
		// an empty image and text.
		onClick(findViewById(R.id.recommend_360));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recommend_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.recommend_360:
			// For 360 the large image differs from its thumbnail (splash_360 versus other_360),
			// while tianji uses the same drawable for both.
			mImg.setImageResource(R.drawable.splash_360);
			mDes.setText("推荐应用：360");
			break;
		case R.id.recommend_tianji:
			mImg.setImageResource(R.drawable.tianji);
			mDes.setText("推荐应用：天机");
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
