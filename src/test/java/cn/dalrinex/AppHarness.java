package cn.dalrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import constants.APP;
import constants.SysConfig;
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
		// The assignment keeps the last check's result for the assertion. A condition that already
		// holds returns at once without running the looper.
		while (!(reached = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			// Moves the paused main looper's clock on by 50 ms so that posted and delayed work
			// runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// Gives real threads, such as Volley's dispatchers and the server, time to answer
				// between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condition not reached in time", reached);
	}

	/** Runs the main looper for half a second of real time, so that a request or reply that should not come has time to. */
	protected void settle() {
		long end = System.currentTimeMillis() + 500;
		// The end time is fixed before waiting, so the loop idles the looper for the whole half
		// second.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Logs the seed user in the way LoginActivity does: the server's reply fills APP.mUser. */
	protected void loginAs(String phone, String password) {
		// The phone and password go into the form as they are, so they must not contain & or =.
		String reply = post("/user/login", "phone=" + phone + "&password=" + password);
		// The server's reply is the failure message, so a refused login shows why.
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
			// Reading the reply sends the request. An error status makes getInputStream throw,
			// which ends the test.
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The user turns a wheel of the time dialog: the picker takes the value and tells its listener the value it shows. */
	protected static void turn(Activity screen, int id, int value) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		android.widget.NumberPicker np = (android.widget.NumberPicker) d.findViewById(id);
		int old = np.getValue();
		// NumberPicker.setValue does not call the listener, so the screen is told directly. The
		// screen must implement OnValueChangeListener.
		np.setValue(value);
		((android.widget.NumberPicker.OnValueChangeListener) screen).onValueChange(np, old, np.getValue());
	}

	/** Opens the time dialog with the view, turns year, month, day and 10:00, then the month again, and confirms. */
	protected void pickDay(Activity screen, int id, int year, int month, int day, int thenMonth) {
		click(screen, id);
		turn(screen, R.id.np1, year);
		turn(screen, R.id.np2, month);
		turn(screen, R.id.np3, day);
		turn(screen, R.id.np4, 10);
		turn(screen, R.id.np5, 0);
		// The month is turned again after the day, so the screen's handling of a month change with
		// a day set is part of every pick.
		turn(screen, R.id.np2, thenMonth);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.time_pick_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running request threads of all Volley queues. */
	protected static long dispatchers() {
		// Counts dispatcher threads across the whole JVM, not just one queue.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
	}

	/** Makes the server fail the path from now on, as a backend that is down does: a server error, which Volley hands to the error listener. Gives back the path's handler, to bring the backend up again. */
	protected server.StubServer.Handler failing(String path) {
		return server.route(path, r -> {
			throw new java.io.IOException("down");
		});
	}

	/** Whether the last dialog shown is the loading dialog and still shows. */
	protected static boolean loading() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// With no dialog shown yet, instanceof gives false.
		return d instanceof tools.CustomProgressDialog && d.isShowing();
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass replaces any component in the given intent. setup() takes the screen through
		// create, start and resume.
		return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
	}

	/** The activity the given one started last, as an Intent, waiting for it. */
	protected Intent started(final Activity from) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes what it returns, so each started intent is handed out
		// only once.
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
		// The server's threads add requests while the test reads them, so the list is read under
		// its own lock.
		synchronized (server.calls) {
			for (StubServer.Request r : server.calls) {
				n += r.path.equals(path) ? 1 : 0;
			}
		}
		return n;
	}

	/** Whether the server has answered every request it got on the path. */
	protected boolean answered(String path) {
		synchronized (server.calls) {
			// With no request on the path, this is true.
			return server.calls.stream().allMatch(r -> !r.path.equals(path) || r.answered);
		}
	}

	/** The last request the server got on the path, or an empty one. */
	protected StubServer.Request last(String path) {
		// Callers get an empty request instead of null when the path was never called.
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
		// Builds a fresh row view, and uses the row's position as its id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drag on a pull-to-refresh list, from y to y: down from the top refreshes, up at the end loads more. */
	protected static void drag(PullToRefreshListView ptr, float fromY, float toY) {
		ListView list = ptr.getRefreshableView();
		// An upward drag starts with the list at its end, a downward one at its top.
		list.setSelection(fromY > toY ? list.getCount() - 1 : 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the view a fixed 480x800 size so the y values fall inside it.
		ptr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		ptr.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// For example, 100 to 600 moves through 350 at 50 ms, then 600 at 100 ms.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the camera and the crop for a photo asked with the pick dialog: a JPEG written to the app's photo file. */
	protected void takePhoto(Activity screen) throws Exception {
		// the device's media store, which Android asks to scan the file:// output of a camera intent
		ContentProvider media = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
				return out;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			public String getType(Uri uri) {
				return "image/jpeg";
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// The provider gets its authority before the resolver is pointed at it.
		media.attachInfo(app(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		// Without the folder, the FileOutputStream below would fail.
		new File(SysConfig.IMAGE_FILE_Path).getParentFile().mkdirs();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.mdialog_pick_list);
		// The first choice of the pick dialog is expected to be the camera, and the next line
		// checks it.
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		Intent camera = started(screen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo must exist before the result comes, since the screen works on that file.
		FileOutputStream out = new FileOutputStream(SysConfig.IMAGE_FILE_Path);
		Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The camera wrote to the file, so the result carries no data.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = started(screen);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
	}
}
