/*
 * Calls onCreate with the host as its second argument. The orientation comes from the last init's
 * ORIENTATION extra: with none (-1), or any value other than LAND or PORT, the host's orientation
 * is left unchanged. A back-key release finishes the host.
 */
package cn.alrovan.flickerbean.wallet.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.alrovan.flickerbean.wallet.init.InitManager;
import cn.alrovan.flickerbean.wallet.sdk.LogUtil;
import cn.alrovan.flickerbean.wallet.sdk.PPConstant;

/**
 * Stand-in for the wallet plugin's pay screen (the maker's billing service is not rebuilt): it shows the order
 * as unpaid and answers RESULT_CANCELED. PPPayActivity hosts it; it is never attached to Android, so it takes
 * the host application's resources and theme, and its lifecycle methods only log their names.
 */
public class PayActivity extends Activity {
	private static final String TAG = "PayActivity";
	private Activity host;

	public void onCreate(Bundle savedInstanceState, Activity host) {
		this.host = host;
		String orderId = host.getIntent().getStringExtra(PPConstant.CP_ORFER_ID);
		TextView view = new TextView(host);
		view.setText("Order " + orderId + ": unpaid");
		host.setContentView(view);
		int orientation = InitManager.intent.getIntExtra(PPConstant.ORIENTATION, -1);
		if (orientation == PPConstant.ORIENTATION_LAND) {
			host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation == PPConstant.ORIENTATION_PORT) {
			host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		host.setResult(RESULT_CANCELED, new Intent().putExtra(PPConstant.CP_ORFER_ID, orderId));
	}

	@Override
	public Resources getResources() {
		return host.getApplication().getResources();
	}

	@Override
	public Theme getTheme() {
		return host.getApplication().getTheme();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			host.finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		LogUtil.debug(TAG, "onStart");
	}

	@Override
	protected void onRestart() {
		LogUtil.debug(TAG, "onRestart");
	}

	@Override
	protected void onResume() {
		LogUtil.debug(TAG, "onResume");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.debug(TAG, "onNewIntent");
	}

	@Override
	protected void onPause() {
		LogUtil.debug(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		LogUtil.debug(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		LogUtil.debug(TAG, "onDestroy");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.debug(TAG, "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.debug(TAG, "onRestoreInstanceState");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.debug(TAG, "onActivityResult");
	}
}
