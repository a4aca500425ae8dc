/*
 * Shows each PLACE's title and address. At most one row, the one whose position equals selectItem,
 * shows its check image.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.PLACE;

import java.util.List;

/**
 * List adapter for the places around the car; items are PLACE. The selected row shows its check
 * mark; none is selected at first.
 */
public class AdapterPlace extends CustomBaseAdapter {

	/**
	 * A value of -1 matches no position, so nothing is checked until setSelectItem is called.
	 */
	private int selectItem = -1;

	public AdapterPlace(List<PLACE> mlist, Context context) {
		super(context, mlist);
	}

	/**
	 * This only stores the position. Rows already on screen keep their old check until they are
	 * bound again, for example after notifyDataSetChanged.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	public static class ViewHolder {
		public TextView title;
		public TextView place;
		public ImageView check;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_place, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_place_title);
			holder.place = (TextView) convertView.findViewById(R.id.item_place_place);
			holder.check = (ImageView) convertView.findViewById(R.id.item_place_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PLACE info = (PLACE) getDataList().get(position);
		holder.title.setText(info.getTitle());
		holder.place.setText(info.getmPalce());
		// Visibility is set in both branches because a recycled row may still show the check from
		// its earlier position.
		holder.check.setVisibility(position == selectItem ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
