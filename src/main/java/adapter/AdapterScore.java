/*
 * Shows each SCROE's time, description and score in a recycled row, with the three TextViews
 * cached in a ViewHolder tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.SCROE;

import java.util.List;

import tools.UtilsTools;

/**
 * List adapter for the points record; items are SCROE.
 */
public class AdapterScore extends CustomBaseAdapter {

	public AdapterScore(List<SCROE> mlist, Context context) {
		super(context, mlist);
	}

	public static class ViewHolder {
		public TextView time;
		public TextView description;
		public TextView score;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_score, null);
			holder.time = (TextView) convertView.findViewById(R.id.item_score_time);
			holder.description = (TextView) convertView.findViewById(R.id.item_score_tv);
			holder.score = (TextView) convertView.findViewById(R.id.item_score_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SCROE info = (SCROE) getDataList().get(position);
		// The add time is turned into a string, formatted, and cut to its first 16 characters. A
		// shorter formatted string would make substring throw.
		holder.time.setText(UtilsTools.Timestamp_to_String(info.add_time + "").substring(0, 16));
		holder.description.setText(info.description);
		// Appending "" turns the score into a String, so setText treats it as text.
		holder.score.setText(info.score + "");
		return convertView;
	}
}
