/*
 * Runs the start screen under three saved-preference states and checks that every path ends by
 * starting the home screen, logged in only when the saved password is right.
 */
package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** The start path: guide on a first run, splash with auto-login on a later one, then home. */
public class StartUpTest extends AppHarness {

	/**
	 * Writes the version, phone number and password into the user_info preferences; commit is
	 * synchronous, so the values are stored before the start screen is opened.
	 */
	private void savePrefs(String pass) {
		app().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("version", "1.0")
				.putString("name", "13800000001").putString("pass", pass).commit();
	}

	@Test
	public void firstRunShowsGuideAndStartOpensHome() {
		GuideActivity guide = open(GuideActivity.class, new Intent());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guideLayout).getVisibility());
		// With no saved preferences the guide shows and the splash stays hidden.
		assertEquals(View.GONE, guide.findViewById(R.id.splashLayout).getVisibility());
		click(guide, R.id.guideStart);
		assertEquals(MainNewActivity.class.getName(), started(guide).getComponent().getClassName());
	}

	@Test
	public void laterRunLogsInWithSavedPasswordAndOpensHome() {
		savePrefs("123456");
		GuideActivity guide = open(GuideActivity.class, new Intent());
		assertEquals(MainNewActivity.class.getName(), started(guide).getComponent().getClassName());
		assertTrue(app().isLogin);
		assertEquals("1", app().mUser.uid);
		assertEquals("13800000001", app().mUser.phone);
	}

	@Test
	public void wrongSavedPasswordOpensHomeLoggedOut() {
		savePrefs("wrong");
		GuideActivity guide = open(GuideActivity.class, new Intent());
		assertEquals(MainNewActivity.class.getName(), started(guide).getComponent().getClassName());
		// A wrong saved password leaves the app logged out, yet home still opens.
		assertFalse(app().isLogin);
	}

	@Test
	public void failedAutoLoginStillOpensHomeLoggedOut() {
		savePrefs("123456");
		failing("/user/login");
		GuideActivity guide = open(GuideActivity.class, new Intent());
		assertEquals(MainNewActivity.class.getName(), started(guide).getComponent().getClassName());
		assertFalse(app().isLogin);
		// Even a failed login request ends the start screen.
		assertTrue(guide.isFinishing());
	}
}
