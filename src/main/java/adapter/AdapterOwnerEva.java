/*
 * Lists evaluations one row at a time, each showing a star image by grade, the evaluator's name,
 * the evaluation text, a shortened end time and the evaluator's avatar. Binding is handed to an
 * inner Holder that is created once per inflated row and stored in its tag. getView passes the
 * whole data list and the position, and the Holder takes its own item from the list.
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
import java.util.List;

import tools.ImageLoaderUtil;
import tools.UtilsTools;

public class AdapterOwnerEva extends CustomBaseAdapter {

	public AdapterOwnerEva(Context context, List<? extends Object> dataList) {
		super(context, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_owner_eva, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// The cast needs the list given to the constructor to be an ArrayList; any other List type
		// throws ClassCastException here.
		holder.update((ArrayList<EVALUATE>) getDataList(), position);
		return convertView;
	}

	/**
	 * Not static, so update can call the adapter's getContext to load star drawables.
	 */
	class Holder {
		private TextView item_name;
		private TextView item_content;
		private TextView item_time;
		private ImageView item_star;
		private ImageView owner_eva_user;

		public Holder(View v) {
			owner_eva_user=(ImageView) v.findViewById(R.id.owner_eva_user);
			item_name = (TextView) v.findViewById(R.id.item_eva_name);
			item_star = (ImageView) v.findViewById(R.id.item_eva_star);
			item_content = (TextView) v.findViewById(R.id.item_eva_content);
			item_time = (TextView) v.findViewById(R.id.item_eva_time);
		}

		private void update(ArrayList<EVALUATE> list, int position) {
			EVALUATE evaluate = list.get(position);
			// Grades outside 1 to 5 set no drawable, so a reused row keeps its old star image.
			switch (evaluate.grade) {
			case 1:
				item_star.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.star1));
				break;
			case 2:
				item_star.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.star2));
				break;
			case 3:
				item_star.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.star3));
				break;
			case 4:
				item_star.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.star4));
				break;
			case 5:
				item_star.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.star5));
				break;
			}
			item_name.setText(evaluate.name);
			item_content.setText(evaluate.evaluation);
			// Keeps characters 5 to 15 of the formatted end time, so that string must be at least
			// 16 characters long or substring throws.
			item_time.setText(UtilsTools.Timestamp_to_String2(evaluate.order_end+"").substring(5,16));
			
			String url = evaluate.avator;

			// Avatar URLs of one character or less are skipped and the view keeps its previous
			// image.
			if(url.length()>1){
				ImageLoaderUtil.loadImage(url, owner_eva_user);
			}
			
		}
	}
}
