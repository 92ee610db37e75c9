package com.norlavan.chinesemusicinstrumental;

import android.content.Context;

/** Player settings of the app. */
public final class PodcastPreferences {

    /**
     * Only static helpers; not instantiable.
     */
    private PodcastPreferences() {
    }

    /** The screens always stream. */
    public static PlayerType getPlayerType(Context context) {
        // Every call returns STREAM; no setting is read.
        return PlayerType.STREAM;
    }
}
