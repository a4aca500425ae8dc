/*
 * Lists cities sorted into letter groups, showing a letter header above the first city of each
 * group, with the same row layout as the car selector. getPositionForSection finds the first city
 * whose letters begin with a given character, and each holder shows its header only when its own
 * position equals that index.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.CITY;

import java.util.List;

public class AdapterCitySelect extends CustomBaseAdapter {

	public AdapterCitySelect(Context context, List<? extends Object> dataList) {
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

		holder.update(position, (CITY) getDataList().get(position));

		return convertView;
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Scans from the start on every call, skipping cities with empty letters; the first letter
		// is upper-cased before comparing, and -1 means no city matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = ((CITY) getDataList().get(i)).getLetters();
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
		private TextView CityTag;
		private TextView CityName;

		public Holder(View v) {
			CityTag = (TextView) v.findViewById(R.id.Tag);
			CityName = (TextView) v.findViewById(R.id.Name);
		}

		public void update(int position, CITY City) {
			CityName.setText(!TextUtils.isEmpty(City.getName()) ? City.getName() : "");
			String letters = City.getLetters();

			// 根据position获取分类的首字母的Char ascii值
			if (!TextUtils.isEmpty(letters)) {
				// Example: cities with letters B, B, C at positions 0 to 2 show headers at 0 and 2
				// only.
				int section = letters.charAt(0);
				// 如果当前位置等于该分类首字母的Char的位置 ，则认为该位置为新的分类首字母的开始位置
				if (position == getPositionForSection(section)) {
					CityTag.setVisibility(View.VISIBLE);
					CityTag.setText(letters);
				} else {
					CityTag.setVisibility(View.GONE);
				}
			} else {
				CityTag.setVisibility(View.GONE);
			}
		}
	}
}
