/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and reports to a
 * TrackInfoListener on the main thread. doInBackground stores any exception's message in failure,
 * and onPostExecute then calls either onFail or onTrackInfo.
 */
package com.norlavan.chinesemusicinstrumental;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of the file at the location given to execute(String): an http(s) URL or a path. */
class FileInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;
    private String failure;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return readTags(retriever);
        } catch (Exception e) {
            failure = failureMessage(e);
            return null;
        } finally {
            try {
                // Release runs on both success and failure. An error from it is ignored so it
                // cannot replace the result or the failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** Points the retriever at the file the task was given. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        String location = (String) source;
        // Remote http(s) URLs use the overload that takes a header map. Any other string is passed
        // on as a local path.
        if (location.startsWith("http://") || location.startsWith("https://")) {
            retriever.setDataSource(location, new HashMap<String, String>());
        } else {
            retriever.setDataSource(location);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // failure is written on the worker thread and read here, and AsyncTask makes the write
        // visible on the main thread.
        if (failure != null) {
            listener.onFail(failure);
        } else {
            listener.onTrackInfo((TrackInfo) result);
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel(), AsyncTask calls this instead of onPostExecute, so the listener gets only
        // this callback.
        listener.onCancelled();
    }
}
