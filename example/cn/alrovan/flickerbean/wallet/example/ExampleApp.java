/*
 * Runs the SDK's calls in the order a game makes them, inside one Robolectric test that prints
 * each step and asserts nothing. A bare Activity plays the game, and its package info gets a
 * signing certificate so init has one to pass on. init hands the caller's extras, plus sign and
 * package_name, to the plugin's InitManager, whose static intent the later steps read. startPay
 * only records the intent it starts, so the test builds PPPayActivity from that intent itself.
 */
package cn.alrovan.flickerbean.wallet.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alrovan.flickerbean.wallet.init.InitManager;
import cn.alrovan.flickerbean.wallet.sdk.LoginListener;
import cn.alrovan.flickerbean.wallet.sdk.PPConstant;
import cn.alrovan.flickerbean.wallet.sdk.PPManager;
import cn.alrovan.flickerbean.wallet.sdk.PPPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A game app that calls the SDK: init, login, then pay. Robolectric plays Android: it runs the app's Activity
 * and, as Android would, the pay screen that the SDK starts. Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	@Test
	public void run() {
		// Robolectric copies android.util.Log output to standard output, so any log lines appear
		// between the printed steps.
		ShadowLog.stream = System.out;
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// Android gives an installed app its signing certificate
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082016a30820113a003020102") };

		System.out.println("1. init with app_id, app_key and landscape orientation");
		// With the stub pay screen, ORIENTATION_LAND makes it request SCREEN_ORIENTATION_LANDSCAPE
		// (0) on its host, which is the orientation printed at the end.
		PPManager.getInstance(app).init(new Intent().putExtra(PPConstant.APP_ID, "10001")
				.putExtra(PPConstant.APP_KEY, "game-key").putExtra(PPConstant.ORIENTATION, PPConstant.ORIENTATION_LAND));
		// Neither extra was in the caller's intent; init added both, and sign comes from the
		// certificate set above.
		System.out.println("   InitManager got package_name = " + InitManager.intent.getStringExtra("package_name")
				+ ", sign = " + InitManager.intent.getStringExtra("sign"));

		System.out.println("2. startLogin");
		// The stub login succeeds here only because init got both APP_ID and APP_KEY; drop one and
		// onLoginFailed names the missing key.
		PPManager.getInstance(app).startLogin(new LoginListener() {
			public void onLoginSuccess() {
				System.out.println("   login succeeded");
			}

			public void onLoginFailed(String msg) {
				System.out.println("   login failed: " + msg);
			}
		});

		System.out.println("3. startPay for order A-42");
		PPManager.getInstance(app).startPay(new Intent().putExtra(PPConstant.CP_ORFER_ID, "A-42"));
		// Robolectric only records startActivity, and this call takes the recorded intent off its
		// queue.
		Intent started = shadowOf(app).getNextStartedActivity();
		// The component is the SDK's host activity, and CLASS_ACTIVITY names the plugin activity
		// it loads and drives.
		System.out.println("   started " + started.getComponent().getClassName() + " hosting "
				+ started.getStringExtra("CLASS_ACTIVITY"));
		// setup runs create through resume, and the stub's onCreate sets the content view and the
		// result on this host.
		PPPayActivity pay = Robolectric.buildActivity(PPPayActivity.class, started).setup().get();
		// The stub sets one TextView as the whole content view, so it is child 0 of
		// android.R.id.content.
		TextView shown = (TextView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("   pay screen shows: " + shown.getText());
		// The stub answers RESULT_CANCELED (0) with the order id, so this prints RESULT_CANCELED,
		// A-42 and 0 for landscape.
		System.out.println("   result: " + (shadowOf(pay).getResultCode() == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : "RESULT_OK")
				+ ", cp_order_id = " + shadowOf(pay).getResultIntent().getStringExtra(PPConstant.CP_ORFER_ID)
				+ ", requested orientation = " + pay.getRequestedOrientation());
	}
}
