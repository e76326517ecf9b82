/*
 * Login outcome callback; it is Serializable so that startLogin can put it into an Intent extra.
 */
package cn.alrovan.flickerbean.wallet.sdk;

import java.io.Serializable;

public interface LoginListener extends Serializable{
	void onLoginSuccess();
	void onLoginFailed(String msg);
}
