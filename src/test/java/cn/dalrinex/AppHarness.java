package cn.dalrinex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import pulltorefresh.PullToRefreshListView;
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

	/** How many requests the server got on the path. */
	protected int calls(String path) {
		int n = 0;
		synchronized (server.calls) {
			for (StubServer.Request r : server.calls) {
				n += r.path.equals(path) ? 1 : 0;
			}
		}
		return n;
	}

	/** The last request the server got on the path, or an empty one. */
	protected StubServer.Request last(String path) {
		StubServer.Request found = new StubServer.Request();
		synchronized (server.calls) {
			for (StubServer.Request r : server.calls) {
				found = r.path.equals(path) ? r : found;
			}
		}
		return found;
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list behind the id, inside a pull-to-refresh list or not. */
	protected static ListView list(Activity screen, int id) {
		View v = screen.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	protected static void clickRow(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drag on a pull-to-refresh list, from y to y: down from the top refreshes, up at the end loads more. */
	protected static void drag(PullToRefreshListView ptr, float fromY, float toY) {
		ListView list = ptr.getRefreshableView();
		list.setSelection(fromY > toY ? list.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idle();
		ptr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		ptr.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
