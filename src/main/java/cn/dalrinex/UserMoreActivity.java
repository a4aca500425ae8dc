/*
 * Shows a "more" menu for the user: four entries open WebViewActivity with a title and a URL for a
 * rules or policy page, one entry offers a call to customer service, and a back entry closes the
 * screen. Every click is routed through a single onClick. The service entry asks for confirmation
 * in a dialog before it places the call.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class UserMoreActivity extends Activity implements OnClickListener {

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_more);

		initActivity();
	}

	/**
	 * mContext is set here, before any listener can fire, because onClick and mCall both use it to
	 * build intents and the dialog.
	 */
	private void initActivity() {
		mContext = this;

		findViewById(R.id.user_more_back).setOnClickListener(this);
		findViewById(R.id.user_more_service).setOnClickListener(this);
		findViewById(R.id.user_more_ll_renter).setOnClickListener(this);
		findViewById(R.id.user_more_ll_owner).setOnClickListener(this);
		findViewById(R.id.user_more_ll_rule).setOnClickListener(this);
		findViewById(R.id.user_more_ll_law).setOnClickListener(this);
	}

	/**
	 * One intent is built for every click. It is only started by the four web-page entries, each
	 * of which passes a title and a URL for WebViewActivity to display.
	 */
	@Override
	public void onClick(View arg0) {
		Intent mIntent = new Intent(mContext, WebViewActivity.class);
		switch (arg0.getId()) {
		case R.id.user_more_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		case R.id.user_more_service:
			// Opens a confirmation dialog instead of dialing straight away.
			mCall();
			break;
		case R.id.user_more_ll_renter:
			mIntent.putExtra("Title", "约客须知");
			mIntent.putExtra("Url", "http://carrental.example/regulation/serviceZuke");
			startActivity(mIntent);
			// Forward navigation slides in from the right, the mirror of the slide used when going
			// back.
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_more_ll_owner:
			mIntent.putExtra("Title", "车主须知");
			mIntent.putExtra("Url",
					"http://carrental.example/regulation/serviceChezhu");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_more_ll_rule:
			mIntent.putExtra("Title", "平台规则");
			mIntent.putExtra("Url", "http://carrental.example/regulation/rules");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.user_more_ll_law:
			mIntent.putExtra("Title", "保证金政策");
			mIntent.putExtra("Url", "http://carrental.example/regulation/cashdeposite");
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
	}

	/**
	 * The positive button starts ACTION_CALL, which places the call itself rather than opening the
	 * dialer and requires the CALL_PHONE permission; the negative button has no listener, so it
	 * only closes the dialog.
	 */
	private void mCall() {
		new AlertDialog.Builder(mContext).setTitle("拨打客服电话 4000-123-456")
				.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL); // 直接拨号
						// The tel: URI carries only digits, without the hyphens that appear in the
						// dialog title.
						intent.setData(Uri.parse("tel:"
								+ "4000123456"));
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onBackPressed() {
		// super is not called; the activity finishes itself so that the slide-out animation can be
		// applied, matching the on-screen back entry.
		finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
}
