/*
 * Binds each coupon in the adapter's list to a row of the user coupon layout, and reuses inflated
 * rows through a ViewHolder kept in the view's tag. A Volley queue is created and stopped at
 * construction. getView itself only sets the usable text and the title, and passes any non-empty
 * image URL to the shared image loader.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import entity.COUPON;

import java.util.List;

import tools.ImageLoaderUtil;

public class AdapterCouponUser extends CustomBaseAdapter {

	private RequestQueue queue;

	public AdapterCouponUser(List<COUPON> mlist, Context context) {
		super(context, mlist);
		queue = Volley.newRequestQueue(context);
		queue.stop(); // 适配器不发请求，停掉队列的线程
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// three views are looked up once and cached in the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_user_coupon, null);

			holder.time = (TextView) convertView.findViewById(R.id.item_user_coupon_time);
			holder.describle = (TextView) convertView.findViewById(R.id.item_user_coupon_type);
			holder.coverimg = (NetworkImageView) convertView.findViewById(R.id.item_user_coupon_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final COUPON info = (COUPON) getDataList().get(position);
		holder.time.setText(info.usable_str);
		holder.describle.setText(info.title);
		
		String url = info.image;
		// Null and empty URLs are skipped, so a recycled row keeps whatever image it was last
		// given.
		if(url!=null && !url.equals("")){
			ImageLoaderUtil.loadImage(url, holder.coverimg);
		}
		
		return convertView;
	}

	public static class ViewHolder {
		public TextView describle;
		public TextView time;
		public NetworkImageView coverimg;
	}
}
