package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: keeps the context, an inflater and the data list (the caller's own
 * List object). The item id is the position, which screens use as the index into their list.
 */
public abstract class CustomBaseAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<? extends Object> mDataList;

	public CustomBaseAdapter(Context context, List<? extends Object> dataList) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		// The list is kept, not copied. Changes the caller makes to it show after
		// notifyDataSetChanged.
		this.mDataList = dataList;
	}

	public Context getContext() {
		return mContext;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	public List<? extends Object> getDataList() {
		return mDataList;
	}

	/**
	 * Replaces the list and refreshes the rows.
	 */
	public void setDataList(List<? extends Object> dataList) {
		this.mDataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list must not be null, or the row count throws.
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are added or removed.
		return position;
	}
}
