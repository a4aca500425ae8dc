package pulltorefresh;

import android.view.View;

/**
 * Lets the pull-to-refresh wrapper reach a wrapped view's own empty-view setter while its public
 * setEmptyView goes through the wrapper.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the real 'setEmptyView' AdapterView method
	 * 
	 * @param view
	 */
	public void setEmptyViewInternal(View view);

	/**
	 * Should call PullToRefreshBase.setEmptyView() which will then automatically call through
	 * to setEmptyViewInternal()
	 * 
	 * @param view
	 */
	public void setEmptyView(View view);
}
