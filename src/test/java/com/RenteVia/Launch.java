/*
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=Launch`. Not a test (the name is
 * outside surefire's default pattern); it does what Android does on a launch and prints the main
 * screen. The Bluetooth adapter is Robolectric's, on and given an address.
 */
package com.RenteVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		splashScreen splash = Robolectric.buildActivity(splashScreen.class, launcher).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(ScreenService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(splash).getNextStartedActivity();
		MyBlueTooth main = Robolectric.buildActivity(MyBlueTooth.class, next).setup().get();
		System.out.println("Title:   " + main.tvTitle.getText());
		System.out.println("Toggle:  " + (main.tbtnSwitch.isChecked() ? "on" : "off") + " (" + main.tbtnSwitch.getText() + ")");
		System.out.println("Buttons: " + main.btnDis.getText() + " | " + main.btnAbout.getText() + " | " + main.btnUpdate.getText());
	}
}
