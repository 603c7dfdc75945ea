package com.galmetor.sds.frontend.MainActivity.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galmetor.docufy.lite.R;
import com.galmetor.sds.AppPreferences;

/**
 * The user's settings, stored in AppPreferences' file under the keys it reads.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(AppPreferences.PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
