package cn.alrovan.flickerbean.wallet.login;

import android.content.Context;
import android.content.Intent;

import cn.alrovan.flickerbean.wallet.init.InitManager;
import cn.alrovan.flickerbean.wallet.sdk.LoginListener;
import cn.alrovan.flickerbean.wallet.sdk.PPConstant;

/**
 * Stand-in for the wallet plugin's LoginManager (the maker's sign-in service is not rebuilt):
 * login succeeds when init was given both an app id and an app key.
 */
public class LoginManager {
	public static void startLogin(Context context, ClassLoader classLoader, Intent intent) {
		LoginListener listener = (LoginListener) intent.getSerializableExtra("response");
		String missing = "";
		for (String key : new String[] { PPConstant.APP_ID, PPConstant.APP_KEY }) {
			if (InitManager.intent.getStringExtra(key) == null) {
				missing += missing.isEmpty() ? key : ", " + key;
			}
		}
		if (missing.isEmpty()) {
			listener.onLoginSuccess();
		} else {
			listener.onLoginFailed("init was not given " + missing);
		}
	}
}
