// Stand-in for the Umeng analytics SDK: sends nothing, records the pages and sessions it is told of.
package com.umeng.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public final class MobclickAgent {

	/** Every page started, in order; the page now shown (null after its end); whether a session runs. */
	public static final List<String> pages = new ArrayList<String>();
	public static String currentPage;
	public static boolean resumed;

	private MobclickAgent() {
	}

	public static void onPageStart(String page) {
		pages.add(page);
		currentPage = page;
	}

	public static void onPageEnd(String page) {
		if (page != null && page.equals(currentPage)) {
			currentPage = null;
		}
	}

	public static void onResume(Context context) {
		resumed = true;
	}

	public static void onPause(Context context) {
		resumed = false;
	}
}
