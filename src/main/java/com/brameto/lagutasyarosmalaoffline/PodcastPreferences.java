/*
 * Reads the chosen player mode from the default shared preferences.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player mode stored under "player_mode"; streaming when none is stored.
     */
    static PlayerMode playerMode(Context context) {
        // The stored text must be the name of a PlayerMode constant, because Enum.valueOf throws
        // IllegalArgumentException otherwise.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
