package com.norlavan.chinesemusicinstrumental;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset given to execute(AssetFileDescriptor); the descriptor is closed afterwards. */
class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoListener listener;
    private String failure;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            failure = failureMessage(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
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
