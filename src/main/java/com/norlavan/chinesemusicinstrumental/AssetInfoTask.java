package com.norlavan.chinesemusicinstrumental;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset given to execute(AssetFileDescriptor), as FileInfoTask does for a file. */
class AssetInfoTask extends FileInfoTask {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    /** The retriever has what it needs once setDataSource returns, so the descriptor is closed then. */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // execute must be given an AssetFileDescriptor; any other source throws ClassCastException
        // here.
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            // An asset descriptor points into the package file, so the offset and length pick out
            // just this asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
