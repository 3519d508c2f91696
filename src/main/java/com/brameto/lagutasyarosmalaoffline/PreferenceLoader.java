/*
 * Fills a preference fragment from R.xml.preferences and attaches a change listener to the
 * analytics switch.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

final class PreferenceLoader {

    private PreferenceLoader() {
    }

    /**
     * Loads the settings; turning the analytics switch off or on applies the choice at once.
     */
    static void load(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        // The key may be absent from the XML, and then no listener is attached.
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Passes the negation of the new switch value to configureAnalytics, and
                    // returning true lets the preference store that value.
                    AndromoApplication.configureAnalytics(!((Boolean) newValue));
                    return true;
                }
            });
        }
    }
}
