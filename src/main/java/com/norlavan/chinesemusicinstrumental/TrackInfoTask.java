package com.norlavan.chinesemusicinstrumental;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the "track info" dialog. The screens keep the running task
 * in a field of this type so that they can cancel it. Callbacks run on the UI thread.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** Reads the title, artist, album and year tags ("" when absent). */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // description is not read from the file, so it stays "".
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag. Mapping it to "" keeps the TrackInfo rule
        // that fields are never null.
        return value != null ? value : "";
    }

    /** Text for TrackInfoListener.onFail: the exception message, else the exception itself. */
    static String failureMessage(Exception e) {
        // Some exceptions carry no message. toString then gives at least the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
