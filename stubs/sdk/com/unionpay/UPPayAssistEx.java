// Stand-in for the UnionPay payment SDK: a billing service that answers unpaid ("fail") unless a test's own call set the next answer.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public final class UPPayAssistEx {

	/** The request code the payment screen's result comes back under. */
	public static final int REQUEST_CODE = 10;

	private static final String UNPAID = "fail";
	private static String nextResult = UNPAID;

	private UPPayAssistEx() {
	}

	/**
	 * Starts the payment screen for the transaction tn; its answer ("pay_result") reaches the
	 * activity's onActivityResult.
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivity,
			String spId, String sysProvider, String tn, String mode) {
		// spId and sysProvider are ignored here.
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/** For tests only: the answer ("success", "fail" or "cancel") of the next payment. */
	public static void setResultForTest(String payResult) {
		nextResult = payResult;
	}

	/** The answer of the payment now made; later payments answer unpaid again. */
	public static String takeResult() {
		String result = nextResult;
		nextResult = UNPAID;
		return result;
	}
}
