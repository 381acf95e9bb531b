/*
 * Preference screen with no title bar, filled from R.xml.comsetting and stored in the default
 * shared preferences.
 */
package com.RenteVia;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class comSetting extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.comsetting);
	}
}
