/*
 * When started while the screen is off, takes a screen-bright wake lock that forces the display on
 * for 7000 ms and then stops itself; the timed acquire lets the lock expire by itself. onBind
 * returns null, so the service can only be started, not bound.
 */
package com.RenteVia;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

/*
 * Turn on the screen light if it is off
 */
public class ScreenService extends Service {
	private PowerManager pm = null;
	KeyguardManager mKeyguardManager = null;
	private WakeLock wakeLock = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		pm = (PowerManager) getApplicationContext().getSystemService(
				Context.POWER_SERVICE);
        mKeyguardManager = ( KeyguardManager ) getSystemService( Activity.KEYGUARD_SERVICE );
        Common.Log("I am screen superman, i am Creating......", false);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(!pm.isScreenOn())
		{
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenService");
			// The timed acquire releases itself after 7 s, so the stopSelf call below does not
			// need to release the lock.
			wakeLock.acquire(7000);
		}
		Common.Log("I am screen superman, i am coming......", false);

		stopSelf();
	}

	@Override
	public void onDestroy() {
		Common.Log("I am screen superman, i am out......", false);
		super.onDestroy();
	}

}
