/*
 * Preference screen with no title bar, filled from R.xml.preferences and stored in the default
 * shared preferences.
 */
package com.RenteVia;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before super.onCreate and before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
