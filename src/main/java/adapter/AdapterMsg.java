/*
 * Binds each MESSAGE to a recycled row that shows its time and text. The ViewHolder stored in the
 * row's tag caches the two TextViews, so findViewById runs only when a row is first inflated.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.MESSAGE;

import java.util.List;

import tools.UtilsTools;

/**
 * List adapter for the message centre; items are MESSAGE.
 */
public class AdapterMsg extends CustomBaseAdapter {

	public AdapterMsg(List<MESSAGE> mlist, Context context) {
		super(context, mlist);
	}

	public static class ViewHolder {
		public TextView time;
		public TextView message;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_msg, null);
			holder.time = (TextView) convertView.findViewById(R.id.item_msg_time);
			holder.message = (TextView) convertView.findViewById(R.id.item_msg_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MESSAGE info = (MESSAGE) getDataList().get(position);
		// Only the first 16 characters of the formatted add time are shown. If the formatted
		// string is shorter than that, substring throws.
		holder.time.setText(UtilsTools.Timestamp_to_String(info.getAddTime() + "").substring(0, 16));
		holder.message.setText(info.getMessage());
		return convertView;
	}
}
