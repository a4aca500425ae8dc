/*
 * Shares a web page link with a title, description and thumbnail through the Weibo share API. The
 * page is wrapped in a single-message or multi-message request, and the IWeiboShareAPI passed in
 * sends it.
 */
package tools;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 发送一条新浪微博
 */
public class SinaTools{
    
    /**
     * Puts the page in the media slot of a WeiboMultiMessage. The current time in milliseconds
     * serves as the request's transaction value.
     */
    public static void sendMultiWebMessage(String title,String description,Bitmap bitmap,String url,IWeiboShareAPI mWeiboShareAPI) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.mediaObject = getWebObj(title,description,bitmap,url);
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }

    /**
     * Same as sendMultiWebMessage, but wraps the page in a plain WeiboMessage and a
     * SendMessageToWeiboRequest.
     */
    public static void sendSingleWebMessage(String title,String description,Bitmap bitmap,String url,IWeiboShareAPI mWeiboShareAPI) {
        WeiboMessage weiboMessage = new WeiboMessage();
        weiboMessage.mediaObject = getWebObj(title,description,bitmap,url);
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }

    private static WebpageObject getWebObj(String title,String description,Bitmap bitmap,String url) {
        WebpageObject webObj = new WebpageObject();
        // Each object gets a fresh GUID as its identify value, and the title is reused as
        // defaultText.
        webObj.identify = Utility.generateGUID();
        webObj.title = title;
        webObj.description = description;
        // The bitmap is handed to setThumbImage exactly as the caller supplied it.
        webObj.setThumbImage(bitmap);
        webObj.actionUrl = url;
        webObj.defaultText = title;
        return webObj;
    }

    /**
     * Builds a text object with a fresh GUID and the given title, description, text and link.
     */
    private static TextObject getTextObj(String title,String description,String text,String url) {
        TextObject textObject = new TextObject();
        textObject.identify = Utility.generateGUID();
        textObject.title = title;
        textObject.description = description;
        textObject.text = text;
        textObject.actionUrl = url;
        return textObject;
    }
}
