// Stand-in for the JPush SDK: receives no pushes, records what it is asked.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class JPushInterface {

	// What the app asked last, for a test to read.
	public static Set<String> tags;
	public static boolean stopped;

	private JPushInterface() {
	}

	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void setAliasAndTags(Context context, final String newAlias,
			final Set<String> newTags, final TagAliasCallback callback) {
		tags = newTags;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Always reports 0 here; the SDK reports the server's result code.
					callback.gotResult(0, newAlias, newTags);
				}
			});
		}
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}
}
