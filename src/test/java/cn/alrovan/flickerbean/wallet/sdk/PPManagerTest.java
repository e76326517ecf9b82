/*
 * Drives PPManager through a Robolectric Application whose package info carries the signature
 * "abcd", and checks the results through the stub plugin classes. The evidence is the InitManager
 * static intent, started activity intents, ShadowLog lines, and files under the app's files
 * directory: install/ for the unpacked plugin, and download/ for an update plus its init.pp flag.
 * Before each test, and where a test needs a fresh start, PPManager's private statics are reset by
 * reflection. That ties these tests to the field names ppManager, processKilled and mClassLoader.
 */
package cn.alrovan.flickerbean.wallet.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alrovan.flickerbean.wallet.init.InitManager;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The SDK's jobs as an app calls them, with the stand-in wallet plugin from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PPManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PPManager pp;

	@Before
	public void setUp() throws Exception {
		// init must pass this signature on as the sign extra, which the first test checks as
		// "abcd".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("abcd") };
		pp = newProcess();
	}

	/** PPManager's statics outlive a test in this JVM: start each as a new app process would. */
	private PPManager newProcess() throws Exception {
		Field field = PPManager.class.getDeclaredField("ppManager");
		field.setAccessible(true);
		// Both statics are reset so the next init behaves as the first one in a new process, which
		// the install and update checks depend on.
		field.set(null, null);
		field = PPManager.class.getDeclaredField("processKilled");
		field.setAccessible(true);
		field.set(null, true);
		return PPManager.getInstance(app);
	}

	private ClassLoader pluginLoader() throws Exception {
		Field field = PPManager.class.getDeclaredField("mClassLoader");
		field.setAccessible(true);
		// mClassLoader is static, so it is read with a null target.
		return (ClassLoader) field.get(null);
	}

	private File file(String path) {
		// All paths are relative to the files directory, where init keeps its install/ and
		// download/ trees.
		return new File(app.getFilesDir(), path);
	}

	private byte[] read(String path) throws Exception {
		return Files.readAllBytes(file(path).toPath());
	}

	private void write(String path, byte[] bytes) throws Exception {
		// A fresh files directory has no install/ or download/ folder yet.
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), bytes);
	}

	@Test
	public void initUnpacksThePluginAndHandsItTheCallersExtrasWithSignAndPackageName() throws Exception {
		pp.init(new Intent().putExtra(PPConstant.APP_ID, "10001"));

		ByteArrayOutputStream plugin = new ByteArrayOutputStream();
		// The expected apk is the Base64-decoded pieces joined in order, and init must write
		// exactly these bytes to install/.
		for (String piece : BinaryData.FlickerBeanWallet_Init_epk) {
			plugin.write(Base64.decode(piece, Base64.DEFAULT));
		}
		assertArrayEquals(plugin.toByteArray(), read("install/FlickerBeanWallet_Init.apk"));
		assertEquals("10001", InitManager.intent.getStringExtra(PPConstant.APP_ID));
		assertEquals("abcd", InitManager.intent.getStringExtra("sign"));
		assertEquals(app.getPackageName(), InitManager.intent.getStringExtra("package_name"));

		// With a null intent, package_name is still added, but APP_ID from the earlier call is not
		// carried over.
		pp.init(null);
		assertNull(InitManager.intent.getStringExtra(PPConstant.APP_ID));
		assertEquals(app.getPackageName(), InitManager.intent.getStringExtra("package_name"));
		// With the genuine unpacked apk, the plugin is loaded through a DexClassLoader.
		assertTrue(pluginLoader() instanceof DexClassLoader);

		ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
		// This zip holds an InitManager.class entry whose bytes are not a class. Once it replaces
		// the installed apk, init in a new process ends with a loader other than DexClassLoader.
		try (ZipOutputStream zip = new ZipOutputStream(unsigned)) {
			zip.putNextEntry(new ZipEntry("cn/alrovan/flickerbean/wallet/init/InitManager.class"));
			zip.write("replaced".getBytes());
		}
		write("install/FlickerBeanWallet_Init.apk", unsigned.toByteArray());
		newProcess().init(null);
		assertFalse(pluginLoader() instanceof DexClassLoader);
	}

	@Test
	public void firstInitInstallsADownloadedUpdateOnlyWhenInitPpSaysSo() throws Exception {
		// Both cases start from the same files: "old" installed, "new" downloaded, and init.pp
		// holding one boolean.
		for (boolean downloaded : new boolean[] { true, false }) {
			write("install/FlickerBeanWallet_Init.apk", "old".getBytes());
			write("download/FlickerBeanWallet_Init.apk", "new".getBytes());
			try (DataOutputStream config = new DataOutputStream(new FileOutputStream(file("download/init.pp")))) {
				// writeBoolean writes a single byte, 1 for true and 0 for false.
				config.writeBoolean(downloaded);
			}
			newProcess().init(null);

			// true: the download replaces the install and both download files are removed; false:
			// the install keeps "old", and the download files are not checked.
			assertEquals(downloaded ? "new" : "old", new String(read("install/FlickerBeanWallet_Init.apk")));
			if (downloaded) {
				assertFalse(file("download/FlickerBeanWallet_Init.apk").exists());
				assertFalse(file("download/init.pp").exists());
			}
		}
	}

	@Test
	public void loginAnswersTheListenerAndFailsWithoutThePluginClassLoader() {
		final List<String> answers = new ArrayList<>();
		LoginListener listener = new LoginListener() {
			public void onLoginSuccess() {
				answers.add("success");
			}

			public void onLoginFailed(String msg) {
				answers.add(msg);
			}
		};
		// The stub login needs both APP_ID and APP_KEY from init, so the first startLogin answers
		// success.
		pp.init(new Intent().putExtra(PPConstant.APP_ID, "10001").putExtra(PPConstant.APP_KEY, "key"));
		pp.startLogin(listener);
		// A loader with no parent and no classes cannot find the plugin's login class, so the
		// second call must fail with exactly "unkown".
		pp.setClassLoader(new ClassLoader(null) {});
		pp.startLogin(listener);

		// The order shows the success came from the first call and the failure from the second.
		assertEquals(List.of("success", "unkown"), answers);
	}

	@Test
	public void payStartsThePayScreenHostWithTheOrderId() {
		pp.init(null);
		// Without an order id, the started intent must carry "1234567890".
		pp.startPay(new Intent());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PPPayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1234567890", started.getStringExtra(PPConstant.CP_ORFER_ID));
		assertNotNull(started.getStringExtra("CLASS_ACTIVITY"));

		pp.startPay(new Intent().putExtra(PPConstant.CP_ORFER_ID, "A-42"));
		assertEquals("A-42", shadowOf(app).getNextStartedActivity().getStringExtra(PPConstant.CP_ORFER_ID));
		// A null intent must still start the pay screen.
		pp.startPay(null);
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void payActivityShowsThePluginsViewAndForwardsItsLifecycle() {
		pp.init(null);
		pp.startPay(new Intent().putExtra(PPConstant.CP_ORFER_ID, "A-42"));
		ActivityController<PPPayActivity> host =
				Robolectric.buildActivity(PPPayActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		TextView shown = (TextView) ((ViewGroup) host.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getText().toString().contains("A-42"));

		// The host must pass each call on to the plugin activity, which logs it under tag
		// "PayActivity". containsAll lets earlier entries such as onStart or onResume come along
		// too.
		host.pause().stop().destroy();
		List<String> forwarded = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PayActivity")) {
			forwarded.add(item.msg);
		}
		assertTrue(forwarded.containsAll(List.of("onPause", "onStop", "onDestroy")));
	}

	@Test
	public void payActivityFinishesWithoutALoadablePluginActivity() {
		// Covers a missing CLASS_ACTIVITY and a name no loader can resolve; in both cases create
		// alone must leave the host finishing.
		for (Intent intent : new Intent[] { new Intent(), new Intent().putExtra("CLASS_ACTIVITY", "no.such.Activity") }) {
			assertTrue(Robolectric.buildActivity(PPPayActivity.class, intent).create().get().isFinishing());
		}
	}
}
