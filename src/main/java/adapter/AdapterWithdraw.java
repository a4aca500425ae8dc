/*
 * Shows each Withdraw's bank title, time, amount, and type with status in a recycled row, with the
 * four TextViews cached in a ViewHolder tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.Withdraw;

import java.util.List;

import tools.UtilsTools;

/**
 * List adapter for the withdrawal record; items are Withdraw.
 */
public class AdapterWithdraw extends CustomBaseAdapter {

	public AdapterWithdraw(Context context, List<Withdraw> mlist) {
		super(context, mlist);
	}

	public static class ViewHolder {
		public TextView bank;
		public TextView time;
		public TextView money;
		public TextView type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_withdraw, null);
			holder.bank = (TextView) convertView.findViewById(R.id.item_withdraw_bank_name);
			holder.time = (TextView) convertView.findViewById(R.id.item_withdraw_time);
			holder.money = (TextView) convertView.findViewById(R.id.item_withdraw_money_no);
			holder.type = (TextView) convertView.findViewById(R.id.item_withdraw_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Withdraw info = (Withdraw) getDataList().get(position);
		holder.bank.setText(info.getTitle());
		// Only the first 16 characters of the formatted add time are kept, so the formatted string
		// must be at least that long.
		holder.time.setText(UtilsTools.Timestamp_to_String(info.getAddTime() + "").substring(0, 16));
		holder.money.setText(info.getWithdrawal());
		// Type and status are joined with a space into one field.
		holder.type.setText(info.getType() + " " + info.getStatus());
		return convertView;
	}
}
