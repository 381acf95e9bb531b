/*
 * The launcher screen: shows R.layout.splash, starts ScreenService so a launch with the screen off
 * lights it, and opens MyBlueTooth after a short delay.
 */
package com.RenteVia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class splashScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		startService(new Intent(this, ScreenService.class));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(splashScreen.this, MyBlueTooth.class));
				finish();
			}
		}, 2000);
	}
}
