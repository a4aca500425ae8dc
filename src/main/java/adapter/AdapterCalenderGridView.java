/*
 * Binds a list of calendar entries to grid cells, each showing a day label and a state icon.
 * getView inflates a cell once, stores its two views in a ViewHolder set as the cell's tag, and on
 * reuse takes them back from that tag before filling them. A null entry becomes an empty cell, and
 * the entry's state code picks the icon and the text colour.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.CalenderItem;

import java.util.ArrayList;

public class AdapterCalenderGridView extends BaseAdapter {
	// 文本框
	private TextView day;
	// 图片框
	private ImageView state;
	private ArrayList<CalenderItem> cList;
	private Context mContext;

    private static final int color_white = 0xFFFFFFFF;
    private static final int color_main = 0xFFFF6C00;
    private static final int color_text = 0xFF898989;
    private static final int color_gray = 0xFFE3E3E3;

	public AdapterCalenderGridView(Context context,
			ArrayList<CalenderItem> calenderList) {
		super();
		this.mContext = context;
		this.cList = calenderList;
	}

	@Override
	public int getCount() {
		return cList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return cList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
            convertView=LayoutInflater.from(this.mContext).inflate(
                    R.layout.item_calender_without_week, null);
			day = (TextView) convertView.findViewById(R.id.item_calender_day);
			state = (ImageView) convertView
					.findViewById(R.id.item_calender_state);
			holder.day = day;
			holder.state = state;
			convertView.setTag(holder);
		} else {
			// 复用的视图取回其自身的控件
			ViewHolder holder = (ViewHolder) convertView.getTag();
			day = holder.day;
			state = holder.state;
		}

		// Null entries become blank cells with the icon hidden; INVISIBLE still keeps the icon's
		// space, so blank and filled cells keep the same layout.
		if (cList.get(position) == null) {
			day.setText("");
			state.setVisibility(View.INVISIBLE);
		} else {
			day.setText(cList.get(position).getDay());
			// 复用的空白格可能隐藏了图标，先恢复显示
			state.setVisibility(View.VISIBLE);
			// States 0, 1 and 2 each pick their own icon and text colour (main, text and gray);
			// any other value hides the icon and greys the day.
			switch (cList.get(position).getState()) {
			case 0:
				state.setImageResource(R.drawable.new_yes);
				day.setTextColor(color_main);
				break;
			case 1:
				state.setImageResource(R.drawable.new_lim);
				day.setTextColor(color_text);
				break;
			case 2:
				state.setImageResource(R.drawable.new_no);
				day.setTextColor(color_gray);
				break;
			default:
				state.setVisibility(View.INVISIBLE);
				day.setTextColor(color_gray);
				break;
			}

		}
		
		return convertView;
	}


    public static class ViewHolder {
        public TextView day;
        public ImageView state;
	}
}
