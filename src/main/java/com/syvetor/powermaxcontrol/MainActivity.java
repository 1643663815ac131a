/*
 * Shows the camera settings screen and keeps the alarm panel's number in a named preferences file
 * and in the static GlobalVar.SystemPhoneNumber. The saved value is loaded at every start, and
 * every later change from the screen is mirrored to both places. It also prepares the camera
 * database through DataBaseHelper on each start.
 */
package com.syvetor.powermaxcontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.syvetor.powercontrol.R;

/**
 * The start: the camera settings screen. The alarm panel's number typed there is kept where
 * IncomingCall and OutgoingCallReceiver read it, and in GlobalVar.SystemPhoneNumber.
 */
public class MainActivity extends PreferenceActivity {
	static final String PREFS = "com.syvetor.citysafe.SharePreffs1";
	static final String PHONE_NUMBER = "PhoneNumber1";

	DataBaseHelper dataBaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.camerasettings);
		final SharedPreferences panel = getSharedPreferences(PREFS, MODE_PRIVATE);
		// Loading here means the static holds the saved number as soon as the app has started
		// once; it is "" when none was ever saved.
		GlobalVar.SystemPhoneNumber = panel.getString(PHONE_NUMBER, "");
		// findPreference looks the entry up by this same key, so the key in camerasettings must
		// stay equal to PHONE_NUMBER.
		findPreference(PHONE_NUMBER).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						GlobalVar.SystemPhoneNumber = (String) newValue;
						// Returning true lets the preference keep the value in its own storage as
						// well; the line above copies it to PREFS, and apply writes that file in
						// the background.
						panel.edit().putString(PHONE_NUMBER, (String) newValue).apply();
						return true;
					}
				});

		// Copy then open, on every launch; the tests show the file exists after the first launch
		// and rows added survive a relaunch.
		dataBaseHelper = new DataBaseHelper(this);
		dataBaseHelper.CopyDataBaseIfNeed(this);
		dataBaseHelper.OpenDataBase(this);
	}
}
