// Stand-in for the Sina Weibo share SDK: a Weibo client that records the requests it is sent.
package com.sina.weibo.sdk.api.share;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public final class WeiboShareSDK {

	// The client a test plays: there or not, and the API level it reports.
	public static boolean clientInstalled = true;
	public static int clientSupportApi = 10351;

	/** Every request sent, in order, for a test to read. */
	public static final List<BaseRequest> sentRequests = new ArrayList<BaseRequest>();

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean checkEnvironment(boolean promptInstall) {
				return clientInstalled;
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				return clientInstalled && clientSupportApi > 0;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return clientInstalled ? clientSupportApi : -1;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				if (!clientInstalled) {
					return false;
				}
				sentRequests.add(request);
				return true;
			}
		};
	}
}
