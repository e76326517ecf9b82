package cn.alrovan.flickerbean.wallet.init;

import android.content.Context;
import android.content.Intent;

import cn.alrovan.flickerbean.wallet.sdk.LogUtil;

/**
 * Stand-in for the wallet plugin's InitManager (the maker's sign-in and billing service is not rebuilt):
 * it keeps the intent that PPManager.init hands it.
 */
public class InitManager {
	/** the caller's extras plus sign and package_name, as the last init gave them */
	public static Intent intent = new Intent();

	public static void init(Context context, ClassLoader classLoader, Intent intent) {
		InitManager.intent = intent;
		LogUtil.debug("InitManager", "init: package_name = " + intent.getStringExtra("package_name"));
	}
}
