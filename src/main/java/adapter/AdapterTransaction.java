/*
 * Shows each Transaction's type and description, time, amount and balance in a recycled row whose
 * four TextViews are cached in a ViewHolder tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalrinex.R;

import entity.Transaction;

import java.util.List;

import tools.UtilsTools;

/**
 * List adapter for the account record; items are Transaction.
 */
public class AdapterTransaction extends CustomBaseAdapter {

	/**
	 * Unlike the message, place and score adapters, this constructor takes the context before the
	 * list.
	 */
	public AdapterTransaction(Context context, List<Transaction> mlist) {
		super(context, mlist);
	}

	public static class ViewHolder {
		public TextView type;
		public TextView time;
		public TextView money;
		public TextView balance;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.item_transaction, null);
			holder.type = (TextView) convertView.findViewById(R.id.item_transaction_type);
			holder.time = (TextView) convertView.findViewById(R.id.item_transaction_time);
			holder.money = (TextView) convertView.findViewById(R.id.item_transaction_money_no);
			holder.balance = (TextView) convertView.findViewById(R.id.item_transaction_balance);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Transaction info = (Transaction) getDataList().get(position);
		// Type and description share one field, separated by a single space.
		holder.type.setText(info.getType() + " " + info.getDescription());
		// The time is cut to its first 16 characters, as in the other record lists. A shorter
		// formatted string would throw.
		holder.time.setText(UtilsTools.Timestamp_to_String(info.getAddTime() + "").substring(0, 16));
		holder.money.setText(info.getMoney());
		holder.balance.setText(info.getBalance());
		return convertView;
	}
}
