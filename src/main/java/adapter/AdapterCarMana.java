/*
 * Renders the owner's car management rows: brand, gearbox, plate, restriction, status text and
 * cover image, plus a request bar shown only when the car has pending requests. Each row's
 * ViewHolder finds its views once in its constructor and its update method refills them per bind;
 * tapping the bar opens order management for that car in the owner role.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalrinex.OrderManageNewActivity;
import cn.dalrinex.R;

import constants.SysConfig;

import entity.CARINFO;

import java.util.List;

import opt.APPTools;

import tools.ImageLoaderUtil;

public class AdapterCarMana extends CustomBaseAdapter {

	public AdapterCarMana(List<CARINFO> mCarlist, Context context) {
		super(context, mCarlist);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_car_owner_manager, null);
			holder = new ViewHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// update also replaces the bar's click listener, so a reused row opens the car it
		// currently shows.
		holder.update((CARINFO) getDataList().get(position));

		return convertView;
	}

	private class ViewHolder {
		private TextView brand;
		private TextView gearbox;
		private TextView lic; // 车牌号
		private TextView limit; // 车限
		private TextView stat; // 状态
		private TextView msg; // 新消息

		private ImageView coverimg; // 封面图
		private LinearLayout LLayout;

		public ViewHolder(View v) {
			brand = (TextView) v.findViewById(R.id.item_car_brand);
			gearbox = (TextView) v.findViewById(R.id.item_car_trans);
			lic = (TextView) v.findViewById(R.id.item_car_number);
			limit = (TextView) v.findViewById(R.id.item_car_limit);
			stat = (TextView) v.findViewById(R.id.item_car_stat);
			msg = (TextView) v.findViewById(R.id.item_car_msg);
			coverimg = (ImageView) v.findViewById(R.id.item_car_img);
			LLayout = (LinearLayout) v.findViewById(R.id.item_car_ll);
		}

		public void update(final CARINFO info) {
			brand.setText(info.brand + " " + info.category);
			gearbox.setText(APPTools.getGearboxByIndex(info.gearbox));
			lic.setText(info.license);

			// limit_of_num must not be null here; an empty value leaves the restriction text as it
			// was.
			if (info.limit_of_num.length() > 0) {
				limit.setText(info.limit_of_num + " 限行");
			}

			stat.setText(APPTools.getStatusByIndex(info));

			ImageLoaderUtil.loadImage(info.img_cover, coverimg);

			if (info.request_num > 0) {
				LLayout.setVisibility(View.VISIBLE);
			} else {
				LLayout.setVisibility(View.GONE);
			}

			// The listener captures this call's info, which is why it is set on each update rather
			// than once in the constructor.
			LLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getContext(), OrderManageNewActivity.class);
					intent.putExtra("cid", info.cid);
					intent.putExtra("role", SysConfig.OWNER);
					// The context must be an Activity, because after starting the screen it is
					// cast to Activity to apply the slide transition.
					getContext().startActivity(intent);
					((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
	}
}
