package com.brameto.lagutasyarosmalaoffline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides a(); all preference loading is handed to PreferenceLoader.
     */
    @Override
    public final void a() {
        PreferenceLoader.load(this);
    }
}
