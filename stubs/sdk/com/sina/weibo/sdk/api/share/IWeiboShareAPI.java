// Stand-in for the Sina Weibo share SDK: the link to the Weibo client.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

	/** Whether a Weibo client is there to share with. */
	boolean checkEnvironment(boolean promptInstall);

	boolean isWeiboAppSupportAPI();

	int getWeiboAppSupportAPI();

	boolean sendRequest(BaseRequest request);
}
