package cn.alrovan.flickerbean.wallet.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.alrovan.flickerbean.wallet.sdk.PPPayActivity;

/**
 * Stand-in for the wallet plugin's PayManager (the maker's billing service is not rebuilt):
 * it opens the SDK's pay screen host on the stand-in PayActivity.
 */
public class PayManager {
	public static void startPay(Context context, ClassLoader classLoader, Intent intent) {
		Intent pay = new Intent(context, PPPayActivity.class).putExtras(intent)
				.putExtra("CLASS_ACTIVITY", PayActivity.class.getName());
		if (!(context instanceof Activity)) {
			pay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(pay);
	}
}
