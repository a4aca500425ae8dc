// Stand-in for the Tencent WeChat SDK: a WeChat client that records what it is asked.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public final class WXAPIFactory {

	/** Every request sent, in order, for a test to read. */
	public static final List<BaseReq> sentReqs = new ArrayList<BaseReq>();

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId,
			boolean checkSignature) {
		// appId and checkSignature are ignored here.
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				sentReqs.add(req);
				return true;
			}
		};
	}
}
