package pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. The attributes of the XML element apply to the container;
 * the inner list is reached through getRefreshableView().
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/**
	 * The view currently placed over the list, so that a later call can take it out again.
	 */
	private View mEmptyView;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Uses InternalListView so that setEmptyView called on the inner list still goes through
		// the container.
		ListView lv = new InternalListView(context);
		// The container keeps the id given in the layout.
		lv.setId(android.R.id.list);
		return lv;
	}

	/**
	 * At the start when the list is empty or its first row is shown whole.
	 */
	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = getRefreshableView();
		// With no adapter or no rows, there is nothing to scroll, so a pull may begin at once.
		if (lv.getAdapter() == null || lv.getAdapter().isEmpty()) {
			return true;
		}
		// Rows are scrolled off above, so the list is not at its start.
		if (lv.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = lv.getChildAt(0);
		// Before layout there is no child. A top below 0 means the first row is partly hidden.
		return first == null || first.getTop() >= 0;
	}

	/**
	 * At the end when the list is empty or its last row is shown whole.
	 */
	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = getRefreshableView();
		// A child count of 0 (for example before layout) is caught here, because getChildAt below
		// would give null.
		if (lv.getAdapter() == null || lv.getAdapter().isEmpty() || lv.getChildCount() == 0) {
			return true;
		}
		// getCount() includes header and footer rows, so the last index is getCount() - 1.
		if (lv.getLastVisiblePosition() < lv.getCount() - 1) {
			return false;
		}
		View last = lv.getChildAt(lv.getChildCount() - 1);
		// Height 800 with a bottom of 812 means the last row is cut off, so the list is not ready.
		return last.getBottom() <= lv.getHeight();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/**
	 * Shows the view over the list while the list has no rows.
	 */
	public void setEmptyView(View newEmptyView) {
		FrameLayout wrapper = getRefreshableViewWrapper();
		// Takes out the previous view so that only one empty view sits in the wrapper.
		if (mEmptyView != null) {
			wrapper.removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			// A view can have only one parent, and addView throws if it still has one.
			ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			// MATCH_PARENT makes the empty view cover the whole list area.
			wrapper.addView(newEmptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		((InternalListView) getRefreshableView()).setEmptyViewInternal(newEmptyView);
		// Kept so that the next call can remove this view. A null value means nothing is placed.
		mEmptyView = newEmptyView;
	}

	/**
	 * The inner list; its setEmptyView goes to the container, which places the view and then sets
	 * it on the list.
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Sends the call to the container, which places the view before setting it on the
			// list.
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View view) {
			// Calls the ListView method directly. Calling this.setEmptyView here would loop back
			// into the container.
			super.setEmptyView(view);
		}
	}
}
