package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dalrinex.R;

import java.util.Arrays;

/**
 * Multi-choice list over text items. The checked states are the caller's array; the screen
 * toggles a row through the ViewHolder's check box and writes the state back.
 */
public class AdapterSelectMulti extends CustomBaseAdapter {

	/**
	 * This is the caller's array itself, not a copy. getView indexes it by position, so it needs
	 * at least one entry per item.
	 */
	private boolean[] isChecked;

	public AdapterSelectMulti(String[] items, Context context, boolean[] isChecked) {
		// Arrays.asList gives a fixed-size list backed by items, so rows cannot be added or
		// removed through getDataList.
		super(context, Arrays.asList(items));
		this.isChecked = isChecked;
	}

	public boolean[] getIsChecked() {
		return isChecked;
	}

	public static class ViewHolder {
		public TextView tv;
		public CheckBox cb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_select_multi, null);
			holder.tv = (TextView) convertView.findViewById(R.id.item_select_multi_tv);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_select_multi_cb);
			// The row click toggles the box, so the box itself takes no touch.
			holder.cb.setClickable(false);
			holder.cb.setFocusable(false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText((String) getDataList().get(position));
		// The box is set on every bind so a recycled row does not keep another item's state.
		holder.cb.setChecked(isChecked[position]);
		return convertView;
	}
}
