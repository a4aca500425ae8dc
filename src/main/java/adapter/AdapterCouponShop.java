/*
 * Renders coupon shop rows with a title, a points cost and a cover image, reusing each row's views
 * through a ViewHolder stored as its tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.COUPON;

import java.util.List;

import tools.ImageLoaderUtil;

public class AdapterCouponShop extends CustomBaseAdapter{
	
	
	public AdapterCouponShop(List<COUPON> mlist, Context context){
		 super(context, mlist);
	} 
	
	  
	public static class ViewHolder {
		public TextView score; //积分
		public TextView title; //标题
		public ImageView coverimg; //封面图
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder = null;  
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_shop_coupon, null); 
			holder.score = (TextView)convertView.findViewById(R.id.item_shop_coupon_score);
			holder.title = (TextView)convertView.findViewById(R.id.item_shop_coupon_title);
			holder.coverimg = (ImageView)convertView.findViewById(R.id.item_shop_coupon_img);
			
			convertView.setTag(holder); 
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Entries must be COUPON instances; amount is shown followed by two spaces and the points
		// label, so 50 becomes "50  积分".
		COUPON info = (COUPON) getDataList().get(position);
		holder.title.setText(info.title);
		holder.score.setText(info.amount + "  积分");
		ImageLoaderUtil.loadImage(info.image, holder.coverimg);	
		return convertView; 
	}
}
