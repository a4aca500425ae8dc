/*
 * Wraps a String array in a list and shows each item in one TextView. No ViewHolder is kept, so
 * the TextView is looked up on every bind.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import java.util.Arrays;

/**
 * Single-choice list over text items; the screen takes the clicked position.
 */
public class AdapterSelectSingle extends CustomBaseAdapter {

	public AdapterSelectSingle(String[] items, Context context) {
		// Arrays.asList gives a fixed-size list backed by the array, so items cannot be added or
		// removed through getDataList.
		super(context, Arrays.asList(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_select_single, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.item_select_tv);
		tv.setText((String) getDataList().get(position));
		return convertView;
	}
}
