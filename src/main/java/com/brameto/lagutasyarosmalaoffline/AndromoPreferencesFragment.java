/*
 * Preference fragment that hands itself to PreferenceLoader when the support library builds its
 * screen; savedInstanceState and rootKey go unused.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * All preference loading is handed to PreferenceLoader.
     */
    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        PreferenceLoader.load(this);
    }
}
