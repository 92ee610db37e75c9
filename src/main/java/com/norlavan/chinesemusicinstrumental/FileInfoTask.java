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
        String location = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return readTags(retriever);
        } catch (Exception e) {
            failure = failureMessage(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failure != null) {
            listener.onFail(failure);
        } else {
            listener.onTrackInfo((TrackInfo) result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
