// Stand-in for the UnionPay payment SDK: the payment screen; it finishes at once with the answer UPPayAssistEx gives.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", UPPayAssistEx.takeResult());
		setResult(RESULT_OK, data);
		finish();
	}
}
