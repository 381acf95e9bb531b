/*
 * Checks the start path: the splash screen starts ScreenService and, after two seconds, opens
 * MyBlueTooth and finishes. ScreenService must take a wake lock only when the screen is not
 * interactive. The boot receiver must start the splash only when runAtStartup is set.
 */
package com.RenteVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashStartsScreenServiceThenOpensMainScreen() {
		ActivityController<splashScreen> c = Robolectric.buildActivity(splashScreen.class).setup();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ScreenService.class.getName(), service.getComponent().getClassName());
		// Two seconds of looper time cover the splash's postDelayed, after which it must have
		// started MyBlueTooth and called finish().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MyBlueTooth.class.getName(), next.getComponent().getClassName());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void screenServiceWakesOnlyAScreenThatIsOff() {
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// While the screen is interactive, no wake lock may be created at all.
		shadowOf(pm).setIsInteractive(true);
		Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		assertNull(ShadowPowerManager.getLatestWakeLock());

		// When it is not interactive, the newest wake lock must be held after startCommand.
		shadowOf(pm).setIsInteractive(false);
		Robolectric.buildService(ScreenService.class).create().startCommand(0, 2);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		assertTrue(lock.isHeld());
	}

	@Test
	public void bootReceiverLaunchesSplashOnlyWhenRunAtStartupIsOn() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With runAtStartup unset, the boot broadcast must start nothing.
		new StartupIntentReceiver().onReceive(app, boot);
		assertNull(shadowOf(app).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("runAtStartup", true).commit();
		new StartupIntentReceiver().onReceive(app, boot);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(splashScreen.class.getName(), started.getComponent().getClassName());
		// A receiver's context has no activity task of its own, so the launch needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
