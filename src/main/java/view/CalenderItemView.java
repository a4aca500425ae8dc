/*
 * Builds one calendar cell that shows a weekday label, a day label and a status icon, with its
 * width set to a seventh of the display so that seven cells fill a row. The constructor inflates
 * the layout, finds the three child views, then fills them from the item: a null item leaves both
 * labels empty and hides the icon, while the item's state chooses the icon and the text colour.
 */
package view;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.CalenderItem;

/**
 * 日历日期view
 */
public class CalenderItemView extends LinearLayout {
    private final static int color_main = 0xffff6c00;
    private final static int color_text = 0xff898989;
    private final static int color_gray = 0xffe3e3e3;
    private final static int color_white = 0xffffffff;

    private TextView week;
    private TextView day;
    private ImageView state;
    private CalenderItem item;

    public CalenderItemView(Context context, CalenderItem item) {
        super(context);
        inflate(context, R.layout.item_calender_with_week, this);

        // The context is cast to Activity to reach the window manager, so a non-Activity Context
        // throws ClassCastException here.
        Display display = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        // Integer division drops the remainder, e.g. a 1080-pixel-wide display gives 154-pixel
        // cells, 1078 pixels per row.
        int itemWidth = display.getWidth() / 7;
        LayoutParams params = new LinearLayout.LayoutParams(itemWidth,
                LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        this.item = item;
        week = (TextView) findViewById(R.id.item_calender_week);
        day = (TextView) findViewById(R.id.item_calender_day);
        state = (ImageView) findViewById(R.id.item_calender_state);
        if (this.item == null) {//空日历
            week.setText("");
            day.setText("");
            state.setVisibility(View.INVISIBLE);
        } else {
            week.setText(this.item.getWeek());
            day.setText(this.item.getDay());
            // States 0, 1 and 2 each set their own icon and colour; any other value hides the icon
            // and uses gray text.
            switch (item.getState()) {
                case 0:
                    state.setImageResource(R.drawable.new_yes);
                    week.setTextColor(color_main);
                    day.setTextColor(color_main);
                    break;
                case 1:
                    state.setImageResource(R.drawable.new_lim);
                    week.setTextColor(color_text);
                    day.setTextColor(color_text);
                    break;
                case 2:
                    state.setImageResource(R.drawable.new_no);
                    week.setTextColor(color_gray);
                    day.setTextColor(color_gray);
                    break;
                default:
                    state.setVisibility(View.INVISIBLE);
                    week.setTextColor(color_gray);
                    day.setTextColor(color_gray);
                    break;
            }
        }
    }
}
