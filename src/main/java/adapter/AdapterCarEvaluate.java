/*
 * Renders review rows with the reviewer's avatar, name and time, a star image for the grade, and
 * the review text. Each row reuses its inflated view through a ViewHolder stored as the view's
 * tag, and the data list, inflater and context come from CustomBaseAdapter.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.EVALUATE;

import java.util.ArrayList;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class AdapterCarEvaluate extends CustomBaseAdapter {

	public AdapterCarEvaluate(ArrayList<EVALUATE> mlist, Context context) {
		super(context, mlist);
	}

	public static class ViewHolder {
		public TextView tv; // 内容
		public TextView from; // 用户
		public TextView time; // 时间
		public ImageView user; // 用户
		public ImageView star;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_car_eva, null);
			holder.user = (ImageView) convertView.findViewById(R.id.item_eva_img);
			holder.from = (TextView) convertView.findViewById(R.id.item_eva_from);
			holder.star = (ImageView) convertView.findViewById(R.id.item_eva_star);
			holder.time = (TextView) convertView.findViewById(R.id.item_eva_time);
			holder.tv = (TextView) convertView.findViewById(R.id.item_eva_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Entries must be EVALUATE instances, or this cast throws.
		EVALUATE evaluate = (EVALUATE) getDataList().get(position);

		ImageLoaderUtil.loadImageUser(evaluate.avator, holder.user);
		
		// Grades 1 to 5 map to the matching star drawable; any other grade sets nothing, so the
		// star stays as the reused view last showed it.
		switch (evaluate.grade) {
		case 1:
			holder.star.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star1));
			break;
		case 2:
			holder.star.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star2));
			break;
		case 3:
			holder.star.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star3));
			break;
		case 4:
			holder.star.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star4));
			break;
		case 5:
			holder.star.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star5));
			break;
		default:
			break;
		
		}
		holder.from.setText(evaluate.name);
		
		// add_time is turned into its decimal text by string concatenation because the formatter
		// takes a String.
		holder.time.setText(UtilsTools.Timestamp_to_String1(""+evaluate.add_time));
		
		holder.tv.setText(evaluate.evaluation);
		return convertView;
	}
}
