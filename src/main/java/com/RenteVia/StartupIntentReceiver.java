/*
 * On each broadcast it receives, launches splashScreen, but only if the default shared preference
 * "runAtStartup" is true; it defaults to false, so nothing starts until a user enables it.
 */
package com.RenteVia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
		Common.Log("Preparing to launch DemoTerm at boot", false);
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bEnabled = mySharedPreferences.getBoolean("runAtStartup", false);
        
        if ( bEnabled ) {
        	Common.Log("Launching DemoTerm", false);
        	Intent i = new Intent( context, splashScreen.class );
        	// A receiver's context is not an activity, so starting an activity from it needs
        	// FLAG_ACTIVITY_NEW_TASK.
        	i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        	context.startActivity( i );
        }
    }
}
