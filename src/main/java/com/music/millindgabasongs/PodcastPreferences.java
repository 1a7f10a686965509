/*
 * Reads the player type from the file named after the package plus _preferences, which is the file
 * PreferenceManager uses by default. A missing entry maps to STREAM.
 */
package com.music.millindgabasongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's default preferences file.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored PLAYER_TYPE name, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
            context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // valueOf throws when the stored string names no PlayerType constant.
        return PlayerType.valueOf(
            prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
