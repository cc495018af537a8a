package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;

/** The listener's player settings, kept in the "PodcastPreferences" shared preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM until one is stored under "playerType". */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that is not a constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
