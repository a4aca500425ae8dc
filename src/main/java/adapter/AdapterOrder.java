/*
 * Binds ORDER items to rows of the car order layout: brand and category, license, a start-to-end
 * time range, a cover image and a status label. The label comes from the order's step. At step 4
 * it also depends on the adapter's role and on first_evaluted, which choose between the label for
 * step 4 and the label for step 3. Rows are reused through a ViewHolder kept in the view's tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import constants.SysConfig;

import entity.ORDER;

import java.util.ArrayList;

import opt.APPTools;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class AdapterOrder extends CustomBaseAdapter {

	/**
	 * Compared with SysConfig.RENTER and SysConfig.OWNER to choose the status label at step 4.
	 */
	private int Role;
	private RequestQueue queue;

	public AdapterOrder(ArrayList<ORDER> mlist, Context context, int role) {
		super(context, mlist);
		Role = role;
		queue = Volley.newRequestQueue(context);
		queue.stop(); // 适配器不发请求，停掉队列的线程
		UtilsTools.getArrContent(context, R.array.car_displacement);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_car_order, null);
			holder.brand = (TextView) convertView.findViewById(R.id.item_order_car_brand);
			holder.lic = (TextView) convertView.findViewById(R.id.item_order_car_number);
			holder.time = (TextView) convertView.findViewById(R.id.item_order_car_time);
			holder.state = (TextView) convertView.findViewById(R.id.item_order_car_stat);
			holder.coverimg = (ImageView) convertView.findViewById(R.id.item_order_car_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ORDER info = (ORDER) getDataList().get(position);

		holder.brand.setText(info.brand + " " + info.category);
		holder.lic.setText(info.license);
		
		// Each formatted timestamp is cut with substring(5, 16), which drops the first five
		// characters and keeps the next eleven. The formatted string must be at least 16
		// characters long or substring throws. The two parts are joined with 至.
		String timeStr = UtilsTools.Timestamp_to_String(info.start_time
				+ "").substring(5, 16)
				+ "至"
				+ UtilsTools.Timestamp_to_String(info.end_time + "").substring(
						5, 16);
		holder.time.setText(timeStr);

		String url = info.img_cover_list;

		// Only cover URLs longer than one character are loaded; otherwise a reused row keeps its
		// old image.
		if (url.length() > 1) {
			ImageLoaderUtil.loadImage(url, holder.coverimg);
		}

		

		if (Role == SysConfig.RENTER) {// 表示租客(RENTER)
			holder.state.setText(APPTools.getOrderStatusByIndex(info.step));
		} else {// 表示车主(OWNER)
			holder.state.setText(APPTools.getOrderStatusByIndex(info.step));
		}

		// 第4步时按角色和评价情况选择显示的状态
		if (info.step == 4) {
			// For example, a renter with first_evaluted 0 sees the label for step 4 and a renter
			// with 1 sees the label for step 3. For an owner it is the other way round. This label
			// replaces the one set just above.
			if ((Role == SysConfig.RENTER && info.first_evaluted == 0)
					|| (Role == SysConfig.OWNER && info.first_evaluted == 1)) {
				holder.state.setText(APPTools.getOrderStatusByIndex(info.step));
			} else {
				holder.state.setText(APPTools.getOrderStatusByIndex(info.step - 1));
			}

		} else {
			holder.state.setText(APPTools.getOrderStatusByIndex(info.step));
		}




		return convertView;
	}

	public static class ViewHolder {
		public TextView brand;
		public TextView lic;
		public TextView time;
		public TextView state;
		public ImageView coverimg;
	}
}
