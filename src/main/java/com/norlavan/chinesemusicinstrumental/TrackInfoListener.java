package com.norlavan.chinesemusicinstrumental;

/** Receives the tags read by AssetInfoTask and FileInfoTask, on the UI thread. */
public interface TrackInfoListener {
    /** The tags of the file; info may be null. */
    void onTrackInfo(TrackInfo info);

    /** The tags could not be read; a listener without a failure step of its own gets the empty info. */
    default void onFail(String message) {
        // A failure is turned into a result with every tag "", so the listener still shows the
        // track.
        onTrackInfo(TrackInfo.none());
    }

    /** The task was cancelled before it delivered a result. */
    default void onCancelled() {}
}
