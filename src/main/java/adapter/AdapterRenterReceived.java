package adapter;

import android.content.Context;

import entity.CARINFO;

import java.util.List;

/**
 * List adapter for the cars whose owners answered the renter's request; items are CARINFO shown
 * as rows of the main car list.
 */
public class AdapterRenterReceived extends AdapterCarMain {

	/**
	 * Adds nothing to AdapterCarMain, so rows look like the main car list.
	 */
	public AdapterRenterReceived(List<CARINFO> mCarlist, Context context) {
		super(mCarlist, context);
	}
}
