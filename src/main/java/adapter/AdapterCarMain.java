/*
 * Renders car list rows with brand and category, gearbox text, price, plate-restriction text,
 * distance, location, an optional tag icon and a cover image. A ViewHolder kept in each row's tag
 * avoids repeated view lookups when rows are reused.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.CARINFO;

import java.util.List;

import opt.APPTools;

import tools.ImageLoaderUtil;

public class AdapterCarMain extends CustomBaseAdapter {

	public AdapterCarMain(List<CARINFO> mCarlist, Context context) {
		super(context, mCarlist);
	}

	public static class ViewHolder {
		public TextView brand;
		public TextView gearbox;
		public TextView price;
		public TextView distance;
		public TextView limit;
		public TextView place;
		public ImageView icon;
		public ImageView coverimg;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_car_main, null);
			holder.brand = (TextView) convertView.findViewById(R.id.item_car_main_brand);
			holder.gearbox = (TextView) convertView.findViewById(R.id.item_car_main_trans);
			holder.price = (TextView) convertView.findViewById(R.id.item_car_main_fee);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_car_main_icon);
			holder.limit = (TextView) convertView.findViewById(R.id.item_car_main_limit);
			holder.distance = (TextView) convertView.findViewById(R.id.item_car_main_distance);
			holder.place = (TextView) convertView.findViewById(R.id.item_car_main_place);
			holder.coverimg = (ImageView) convertView.findViewById(R.id.item_car_main_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
 
		CARINFO info = (CARINFO) getDataList().get(position);

		holder.brand.setText(info.brand + " " + info.category);
		holder.gearbox.setText(APPTools.getGearboxByIndex(info.gearbox));
		holder.price.setText(info.price + "");
		holder.limit.setText(info.limit_of_num + "限行");
		// Distances above 100 are shown in km with one truncated decimal: for an integer 2350 this
		// gives 2350/1000 = 2 and (2350%1000)/100 = 3, so "2.3km"; values above 0 up to 100 read
		// as under 100 m, and zero or negative values show "0.0 km".
		if (info.distance > 0) {
			if (info.distance > 100) {
				holder.distance.setText((info.distance / 1000) + "." + ((info.distance % 1000) / 100) + "km");
			} else {
				holder.distance.setText("小于100m");
			}
		} else {
			holder.distance.setText("0.0 km");
		}

		holder.place.setText(" " + info.position);
		
		// The tag icon is loaded only when tags holds at least two characters; otherwise it is
		// GONE, and both branches set visibility so a reused row never keeps the previous state.
		if (info.tags != null && info.tags.length() >= 2) {
			ImageLoaderUtil.loadImage(info.tags, holder.icon);
			holder.icon.setVisibility(View.VISIBLE);
		}else{
			holder.icon.setVisibility(View.GONE);
		}
		
		ImageLoaderUtil.loadImage(info.img_cover, holder.coverimg);
		
		return convertView;
	}
}
