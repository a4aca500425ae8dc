// Stand-in for the Sina Weibo share SDK: an installed Weibo client (API level 10351) that records the requests it is sent.
package com.sina.weibo.sdk.api.share;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public final class WeiboShareSDK {

	/** Every request sent, in order, for a test to read. */
	public static final List<BaseRequest> sentRequests = new ArrayList<BaseRequest>();

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean checkEnvironment(boolean promptInstall) {
				return true;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return 10351;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				sentRequests.add(request);
				return true;
			}
		};
	}
}
