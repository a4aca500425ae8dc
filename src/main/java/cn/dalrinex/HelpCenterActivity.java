/*
 * Shows the help center, a back button plus three rows that each open WebViewActivity. Each row
 * passes a page address in the "Url" extra and a heading in the "Title" extra, then plays a
 * forward slide. The back button and the system back key both finish with the reverse slide.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import constants.APP;

/** 帮助中心页 */
public class HelpCenterActivity extends Activity implements View.OnClickListener{

	/** 上下文 */
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;
	private String TAG="dalrinex";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		mContext = this;
		mApp=(APP) getApplication();
		
		mQueue = Volley.newRequestQueue(mContext);
		
		findViewById(R.id.help_back).setOnClickListener(this);
		findViewById(R.id.help_ll_renter).setOnClickListener(this);
		findViewById(R.id.help_ll_owner).setOnClickListener(this);
		findViewById(R.id.help_ll_rules).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent mIntent;
		// Every row case builds a fresh Intent with the same two extra keys that WebViewActivity
		// reads.
		switch (v.getId()) {
		case R.id.help_back:
			finish();
			// The animation is set after finish so this screen slides out to the right, the
			// reverse of how it entered.
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
		case R.id.help_ll_renter:
			mIntent = new Intent(mContext, WebViewActivity.class);
			mIntent.putExtra("Url","http://rental.example/regulation/serviceZuke");
			mIntent.putExtra("Title","租客须知");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;
		case R.id.help_ll_owner:
			mIntent = new Intent(mContext, WebViewActivity.class);
			mIntent.putExtra("Url","http://rental.example/regulation/serviceChezhu");
			mIntent.putExtra("Title","车主须知");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;
			
		case R.id.help_ll_rules:
			mIntent = new Intent(mContext, WebViewActivity.class);
			mIntent.putExtra("Url","http://rental.example/regulation/rules");
			mIntent.putExtra("Title","平台规则");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;

		default:
			break;
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Overridden so the system back key plays the same reverse slide as the back button.
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
	}
}
