/*
 * Lists cars sorted into letter groups, showing a letter header above the first car of each group.
 * getPositionForSection scans the list for the first entry whose letters start with a given
 * character, and each holder compares its own position with that result.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.CAR;

import java.util.List;

public class AdapterCarSelect extends CustomBaseAdapter {

	public AdapterCarSelect(Context context, List<? extends Object> dataList) {
		super(context, dataList);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_car, null);
			holder = new Holder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		holder.update(position, (CAR) getDataList().get(position));

		return convertView;
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Linear scan from the start, so each call costs one pass over the list; entries with
		// empty letters are skipped and -1 means no match.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = ((CAR) getDataList().get(i)).getLetters();
			if (TextUtils.isEmpty(sortStr)) {
				continue;
			}
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	private class Holder {
		private TextView carTag;
		private TextView carName;

		public Holder(View v) {
			carTag = (TextView) v.findViewById(R.id.Tag);
			carName = (TextView) v.findViewById(R.id.Name);
		}

		public void update(int position, CAR car) {
			carName.setText(!TextUtils.isEmpty(car.getName()) ? car.getName() : "");
			String letters = car.getLetters();

			// 根据position获取分类的首字母的Char ascii值
			if (!TextUtils.isEmpty(letters)) {
				// Example: with letters A, A, B at positions 0 to 2, only positions 0 and 2 equal
				// the returned index and show the header.
				int section = letters.charAt(0);
				// 如果当前位置等于该分类首字母的Char的位置 ，则认为该位置为新的分类首字母的开始位置
				if (position == getPositionForSection(section)) {
					carTag.setVisibility(View.VISIBLE);
					carTag.setText(letters);
				} else {
					carTag.setVisibility(View.GONE);
				}
			} else {
				carTag.setVisibility(View.GONE);
			}
		}
	}
}
