/*
 * Fills rows of the evaluation layout from the adapter's EVALUATE items. Each row shows a star
 * image picked by grade, the brand with its category, the license, the evaluator's name, a
 * formatted order end time and the evaluation text. Inflated rows are reused through a ViewHolder
 * stored in the view's tag, so each row view looks up its child views only once.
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

import tools.UtilsTools;

public class AdapterEvaluate extends CustomBaseAdapter {

	public AdapterEvaluate(ArrayList<EVALUATE> mlist, Context context) {
		super(context, mlist);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflation and the findViewById lookups happen only when no recycled row is passed in; a
		// recycled row already carries its holder as its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_eva, null);
			holder.star = (ImageView) convertView
					.findViewById(R.id.item_eva_star);
			holder.brand = (TextView) convertView
					.findViewById(R.id.item_eva_brand);
			holder.lic = (TextView) convertView.findViewById(R.id.item_eva_lic);
			holder.from = (TextView) convertView.findViewById(R.id.item_eva_from);
			holder.time = (TextView) convertView.findViewById(R.id.item_eva_time);
			holder.tv = (TextView) convertView.findViewById(R.id.item_eva_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final EVALUATE info = (EVALUATE) getDataList().get(position);


		// Only grades 1 to 5 map to a star drawable, so grade 3 selects star3. Any other value
		// sets no drawable and a recycled row keeps its previous rating image.
		switch (info.grade) {
		case 1:
			holder.star.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.star1));
			break;
		case 2:
			holder.star.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.star2));
			break;
		case 3:
			holder.star.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.star3));
			break;
		case 4:
			holder.star.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.star4));
			break;
		case 5:
			holder.star.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.star5));
			break;

		}
		
		// Brand and category are joined with a single space into one label.
		holder.brand.setText(info.brand+" "+info.category);
		holder.lic.setText(info.license);
		holder.from.setText(info.name);
		
		// order_end is concatenated with an empty string to give the timestamp formatter its
		// string argument.
		holder.time.setText(UtilsTools.Timestamp_to_String1(info.order_end+""));
		
		holder.tv.setText(info.evaluation);
		
		return convertView;
	}

	public static class ViewHolder {
		public TextView from;
		public ImageView star;
		public TextView brand;
		public TextView lic;
		public TextView time;
		public TextView tv;
	}
}
