/*
 * Shows a web page in a WebView, taking its URL and title from the launching intent, and lets the
 * page's script open a share sheet at the bottom of the screen. The page calls
 * mutual.callLocalShare, which creates the WeChat and Weibo share clients and then posts
 * showMyDialog to the UI thread. Each sheet button's DialogClickListener reads those clients from
 * the activity's fields, so they must be set before the sheet appears. The on-screen back button
 * and the system back key both step back through the WebView's history, and they finish the
 * activity with a slide animation only once no history is left.
 */
package cn.dalrinex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import constants.SysConfig;

import tools.SinaTools;
import tools.UtilsTools;
import tools.WXTools;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class WebViewActivity extends Activity implements View.OnClickListener {

	private WebView myWebView;
	private Context mContext;
	private IWXAPI api;
	private Dialog dialog;
	private IWeiboShareAPI sinaApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.activity_web_view);

		findViewById(R.id.webview_back).setOnClickListener(this);
		((ImageView) findViewById(R.id.left_two)).setImageResource(R.drawable.discover_o);
		String Url = getIntent().getStringExtra("Url");
		((TextView) findViewById(R.id.webview_title_tv)).setText(getIntent().getStringExtra("Title"));
		myWebView = (WebView) findViewById(R.id.set_guide_webView);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.setWebChromeClient(new WebChromeClient());
		// Loading every link in the same view and returning true keeps navigation inside this
		// WebView. It also builds the history that canGoBack and goBack walk.
		myWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The bridge is added before loadUrl, so script on the first page can already call
		// mutual.callLocalShare.
		myWebView.addJavascriptInterface(new JsObj(), "mutual");
		myWebView.loadData("", "text/html", null);
		myWebView.loadUrl(Url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.webview_back:
			// This duplicates onBackPressed, so both back paths behave alike. Change them
			// together.
			if (myWebView.canGoBack()) {
				myWebView.goBack();
			} else {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
			break;
		}
	}

	/**
	 * 显示Dialog
	 * 
	 * @param mContext
	 */
	private void showMyDialog(Context mContext, String mUrl, String mTitle, String mContent, String mImgUrl) {
		View mDialogview = this.getLayoutInflater().inflate(R.layout.mdialog_share, null);
		// The minimum width is the screen width, so together with bottom gravity the sheet spans
		// the full width along the bottom edge.
		mDialogview.setMinimumWidth(this.getResources().getDisplayMetrics().widthPixels);
		dialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
		dialog.setContentView(mDialogview);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setWindowAnimations(R.style.mystyle);
		dialog.show();
		// Every button gets its own listener holding the same four page values. The listener tells
		// the buttons apart by view id.
		mDialogview.findViewById(R.id.user_share_weixin).setOnClickListener(new DialogClickListener(mUrl, mTitle, mContent, mImgUrl));
		mDialogview.findViewById(R.id.user_share_friend).setOnClickListener(new DialogClickListener(mUrl, mTitle, mContent, mImgUrl));
		mDialogview.findViewById(R.id.user_share_weibo).setOnClickListener(new DialogClickListener(mUrl, mTitle, mContent, mImgUrl));
		mDialogview.findViewById(R.id.user_share_cancle).setOnClickListener(new DialogClickListener(mUrl, mTitle, mContent, mImgUrl));
	}

	@Override
	public void onBackPressed() {
		if (myWebView.canGoBack()) {
			myWebView.goBack();
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * 按钮点击事件
	 */
	class DialogClickListener implements View.OnClickListener {

		String mUrl;
		String mTitle;
		String mContent;
		String mImgUrl;

		public DialogClickListener(String mUrl, String mTitle, String mContent, String mImgUrl) {
			this.mUrl = mUrl;
			this.mTitle = mTitle;
			this.mContent = mContent;
			this.mImgUrl = mImgUrl;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_share_weixin:
				// The two WeChat buttons differ only in the boolean passed to shareWebPager: false
				// for user_share_weixin and true for user_share_friend. Both use the api field set
				// in callLocalShare.
				WXTools.shareWebPager(mContext, mUrl, mTitle, "", null, false, api);
				break;
			case R.id.user_share_friend:
				WXTools.shareWebPager(mContext, mUrl, mTitle, "", null, true, api);
				break;
			case R.id.user_share_weibo:

				// If the environment check fails, nothing is sent, but the sheet is still
				// dismissed below.
				if (sinaApi.checkEnvironment(true)) {

					Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

					// 查看微博客户端是否支持sdk的api调用
					if (sinaApi.isWeiboAppSupportAPI()) {
						int supportApi = sinaApi.getWeiboAppSupportAPI();
						// The reported support level picks the message form. For example, 10351 or
						// more sends the multi message, and 10350 sends the single one.
						if (supportApi >= 10351) {
							SinaTools.sendMultiWebMessage(mContent, "", bit, mUrl, sinaApi);
						} else {
							SinaTools.sendSingleWebMessage(mContent, "", bit, mUrl, sinaApi);
						}
					} else {
						UtilsTools.MsgBox(mContext, "当前微博客户端版本过旧，请升级至最新版");
					}
				}

				break;
			case R.id.user_share_cancle:

				break;

			default:
				break;
			}
			// This runs after every branch, including cancel and default, so any tap on the sheet
			// closes it.
			dialog.dismiss();
		}

	}

	// 与页面的交互类
	final class JsObj {

		@JavascriptInterface
		public void callLocalShare(final String Url, final String Title, final String content, final String ImgUrl) {
			// New clients are created on every call and replace the previous ones. This code runs
			// on the bridge's thread, not the UI thread, which is why the dialog is posted with
			// runOnUiThread.
			api = WXAPIFactory.createWXAPI(mContext, SysConfig.wxAppId, true);
			api.registerApp(SysConfig.wxAppId);

			sinaApi = WeiboShareSDK.createWeiboAPI(mContext, SysConfig.sinaAppKey);

			runOnUiThread(new Runnable() {
				public void run() {
					showMyDialog(mContext, Url, Title, content, ImgUrl);
				}
			});
		}
	}

}
