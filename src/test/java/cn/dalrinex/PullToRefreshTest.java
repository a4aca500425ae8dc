package cn.dalrinex;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pulltorefresh.PullToRefreshBase;
import pulltorefresh.PullToRefreshBase.Mode;
import pulltorefresh.PullToRefreshListView;

/** The project's pull-to-refresh: which pulls call which callback, per Mode, and one refresh at a time. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	private final int[] calls = new int[2];
	private PullToRefreshListView list;

	private PullToRefreshListView newList(Mode mode) {
		list = new PullToRefreshListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		list.setMode(mode);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> v) {
				calls[0]++;
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> v) {
				calls[1]++;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void drag(float from, float to) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					from + (to - from) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void pullsCallTheCallbacksTheModeAllows() {
		newList(Mode.BOTH);
		drag(10, 400);
		assertEquals(1, calls[0]);
		drag(10, 400);
		assertEquals("no second refresh while one runs", 1, calls[0]);
		list.onRefreshComplete();
		drag(700, 100);
		assertEquals(1, calls[1]);

		calls[0] = calls[1] = 0;
		newList(Mode.PULL_FROM_START);
		drag(700, 100);
		assertEquals(0, calls[1]);
		drag(10, 400);
		assertEquals(1, calls[0]);

		calls[0] = 0;
		newList(Mode.DISABLED);
		drag(10, 400);
		drag(700, 100);
		assertEquals(0, calls[0] + calls[1]);
	}
}
