/*
 * Reads the podcast mode from the default shared preferences by its enum name. A stored name that
 * is not a PodcastMode makes valueOf throw IllegalArgumentException.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast mode from the app's default preferences, STREAM unless set.
 */
public class PodcastPreferences {
    private static final String KEY_PODCAST_MODE = "podcast_mode";

    public static PodcastMode getPodcastMode(Context context) {
        return PodcastMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PODCAST_MODE, PodcastMode.STREAM.name()));
    }
}
