package com.google.widevine.fulldecryptpathtesting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The Setup page: shows the settings that TestParameters reads for the next run.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
