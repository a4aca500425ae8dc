package cn.dalrinex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import constants.APP;
import opt.APPTools;
import server.StubServer;

/** Shared set-up of the screen tests: a fresh stand-in server, the app pointed at it, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
		server.pointApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected APP app() {
		return (APP) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		boolean reached;
		while (!(reached = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached in time", reached);
	}

	/** Logs the seed user in the way LoginActivity does: the server's reply fills APP.mUser. */
	protected void loginAs(String phone, String password) {
		String reply = post("/user/login", "phone=" + phone + "&password=" + password);
		assertTrue(reply, APPTools.getUserInfo(reply, app().mUser));
		app().isLogin = true;
	}

	/** A form POST to the stand-in server, as the app sends it. */
	protected String post(String path, String form) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			c.getOutputStream().write(form.getBytes("UTF-8"));
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
	}

	/** The activity the given one started last, as an Intent, waiting for it. */
	protected Intent started(final Activity from) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	protected void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
