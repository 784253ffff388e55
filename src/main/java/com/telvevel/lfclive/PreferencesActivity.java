package com.telvevel.lfclive;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: "numitems", the feed length, and "imagesize", when large images are downloaded.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
