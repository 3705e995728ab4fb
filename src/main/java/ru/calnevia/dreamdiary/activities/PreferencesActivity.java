package ru.calnevia.dreamdiary.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The list, full screen, speech and label preferences of R.xml.preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
