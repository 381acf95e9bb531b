/*
 * Drives the main screen, MyBlueTooth, under Robolectric. It covers the enable request and its
 * results, an LE scan fed by calling the screen's own scan callback, the update check against a
 * local HTTP server, the settings screens, and exit. bleDevice gives the adapter an address and LE
 * support before each test, and each test then sets the adapter state it needs. Work done on other
 * threads, the version check and the download, is waited for either by joining the thread or by
 * idleWhile, which polls the main looper.
 */
package com.RenteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private BluetoothAdapter adapter;

	@Before
	public void bleDevice() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
		// Reported as a present system feature so the device appears to support LE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/** The update server: the given text at /version, a three-byte setup.apk elsewhere. */
	private static HttpServer serve(String version) throws java.io.IOException {
		// The port is fixed, so the sUrl resource must point here for the task to reach this
		// server; each test stops it in finally so later tests can bind the same port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", exchange -> {
			// The /version path returns the given text, which CheckVersionTask parses after
			// trimming; every other path returns the three bytes APK, which the download test
			// reads back from the saved file.
			byte[] body = (exchange.getRequestURI().getPath().equals("/version") ? version : "APK").getBytes();
			// The length is given up front, so the body goes out with a fixed length rather than
			// chunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void checkVersion(MyBlueTooth main) throws InterruptedException {
		// The task runs on its own thread, as in the app, and join() makes sure its message is
		// already queued on the handler before the test idles the looper.
		CheckVersionTask task = new CheckVersionTask();
		task.setParam(main, main.mHandler);
		task.start();
		task.join();
	}

	/** Runs the main looper while a background thread has not yet posted what the test waits for. */
	private static void idleWhile(java.util.function.BooleanSupplier waiting) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds; after that it returns without failing
		// and the next assertion decides.
		for (int i = 0; i < 100 && waiting.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void toggleAsksToEnableAndHandlesResults() {
		// With the adapter off and disabled, a scan must be refused with a toast and the toggle
		// must ask the system to enable Bluetooth.
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		main.btnDis.performClick();
		assertEquals("Please turn Bluetooth on first", ShadowToast.getTextOfLatestToast());

		main.tbtnSwitch.performClick();
		assertEquals(17, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// A cancelled result must bring up the error dialog.
		shadowOf(main).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), android.app.Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth could not be turned on",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the adapter now on, RESULT_OK must show the adapter address in the title,
		// upper-cased from the lower-case value set in bleDevice.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(main).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), android.app.Activity.RESULT_OK, null);
		assertEquals("AA:BB:CC:DD:EE:FF", main.tvTitle.getText().toString());
		main.tbtnSwitch.performClick();
		// A second click on the toggle must turn the adapter off.
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void scanListsReadingsUpdatesRowsRemovesAndOpensTerminal() throws Exception {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		main.btnDis.performClick();
		// The callback is private, so it is read by reflection; the test can then call it as the
		// stack would and check that it is the one registered.
		Field f = MyBlueTooth.class.getDeclaredField("mLeScanCallback");
		f.setAccessible(true);
		BluetoothAdapter.LeScanCallback scan = (BluetoothAdapter.LeScanCallback) f.get(main);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(scan));

		BluetoothDevice sensor = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
		shadowOf(sensor).setName("Sensor");
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
		// The first record is expected to yield the readings shown in the sensor's title; the
		// short record carries none, so the second device's title is just its address and rssi.
		byte[] record = { 0x02, 0x01, 0x06, 0x07, 0x16, 0x00, (byte) 0xB0, 0x01, 0x32, 0x19, 0x28 };
		scan.onLeScan(sensor, -60, record);
		scan.onLeScan(other, -70, new byte[] { 0x02, 0x01, 0x06 });
		// A repeat from the same device must update its row rather than add one: two rows remain
		// and the title shows the latest rssi.
		scan.onLeScan(other, -71, new byte[] { 0x02, 0x01, 0x06 });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, main.lvBTDevices.getAdapter().getCount());
		assertEquals("Sensor [25℃] [40%] [Bat:50%] [rssi:-60]", main.lDevices.get(0).get("title"));
		assertEquals("00:00:00:00:00:02 [rssi:-71]", main.lDevices.get(1).get("title"));
		// A callback from another thread must not change the row at once: it keeps -71 until the
		// main looper runs, so the update has to be posted to the UI thread.
		Thread binder = new Thread(() -> scan.onLeScan(other, -72, new byte[] { 0x02, 0x01, 0x06 }));
		binder.start();
		binder.join();
		assertEquals("00:00:00:00:00:02 [rssi:-71]", main.lDevices.get(1).get("title"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:00:00:00:00:02 [rssi:-72]", main.lDevices.get(1).get("title"));

		// Ten seconds later the scan callback must no longer be registered, so the scan stops on a
		// timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(scan));

		// A tap opens showDetail with the row's address as MAC and its full title as NAME.
		shadowOf(main.lvBTDevices).performItemClick(0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(showDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals("00:00:00:00:00:01", opened.getStringExtra("MAC"));
		assertEquals("Sensor [25℃] [40%] [Bat:50%] [rssi:-60]", opened.getStringExtra("NAME"));

		// Long-press item 1 must remove the row from both lDevices and nDevices, leaving only the
		// other device.
		main.lvBTDevices.getOnItemLongClickListener().onItemLongClick(main.lvBTDevices, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, main.lDevices.size());
		assertEquals(1, main.nDevices.size());
		assertEquals("00:00:00:00:00:02", main.nDevices.get(0).get("address"));
	}

	@Test
	public void updateCheckReportsNewestVersionErrorsAndNoNetwork() throws Exception {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// No server is running yet, so the read fails and a toast reports it.
		checkVersion(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Could not read the newest version", ShadowToast.getTextOfLatestToast());

		// The trimmed value 1 must not exceed the installed versionCode, so the newest-version
		// dialog is expected.
		HttpServer server = serve("1\n");
		try {
			checkVersion(main);
		} finally {
			// Stopped in finally so the fixed port is free for later tests even if the check
			// throws.
			server.stop(0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("This is the newest version",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the update button must show a toast instead of starting a check.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.btnUpdate.performClick();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionDownloadsAndOpensInstaller() throws Exception {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// 2 is expected to exceed the installed versionCode, so the update offer appears.
		HttpServer server = serve("2");
		try {
			// The click runs the check on a background thread; idleWhile waits while the waiting
			// ProgressDialog is still the latest dialog, that is until the offer replaces it.
			main.btnUpdate.performClick();
			idleWhile(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("A new version is available", shadowOf(offer).getTitle().toString());
			// Update starts the download thread; the wait ends once the install activity has been
			// started from the runnable posted to the handler.
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleWhile(() -> shadowOf(main).peekNextStartedActivity() == null);
		} finally {
			server.stop(0);
		}
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android-package-archive", install.getType());
		// The file named in the intent's data must hold exactly the three bytes the server sent.
		assertEquals("APK", new String(java.nio.file.Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath())));
	}

	@Test
	public void settingsScreensStoreCheckboxesInDefaultPreferences() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class).setup().get();
		// Menu.FIRST + 1 must start Settings, and that intent is used to build the settings
		// screen.
		main.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) settings.findPreference("autoClose")).setChecked(true);
		comSetting com = Robolectric.buildActivity(comSetting.class).setup().get();
		((CheckBoxPreference) com.findPreference("recvAsHex")).setChecked(true);
		// Both screens must store their checkboxes in the default shared preferences, the same
		// store the terminal tests write recvAsHex to.
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
		assertTrue(prefs.getBoolean("autoClose", false));
		assertTrue(prefs.getBoolean("recvAsHex", false));
	}

	@Test
	public void aboutDialogAndExitWithAutoClose() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		// autoClose is committed before the screen is built, so it is set from the start.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("autoClose", true).commit();
		org.robolectric.android.controller.ActivityController<MyBlueTooth> c = Robolectric.buildActivity(MyBlueTooth.class).setup();
		MyBlueTooth main = c.get();
		main.btnAbout.performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());

		// Menu.FIRST + 3 must finish the screen, and with autoClose on, destroying it must turn
		// the adapter off.
		main.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
		assertTrue(main.isFinishing());
		c.destroy();
		assertFalse(adapter.isEnabled());
	}
}
