/*
 * Wraps the url, title, description and thumb in an SDK web-page message and sends it through the
 * IWXAPI the caller passes in, so registering and holding that api is left to the caller.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.dalrinex.R;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Shares a web page to WeChat, to a chat or to the timeline. Without a thumb the app icon is
 * used.
 */
public class WXTools {

	public static void shareWebPager(Context context, String url, String title, String description,
			Bitmap thumb, boolean toTimeline, IWXAPI api) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if (thumb == null) {
			thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is a free-form request id: "webpage" plus the current milliseconds, so
		// two shares sent at least a millisecond apart get different ids.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// true sends to the timeline, and false sends to a one-to-one chat.
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
