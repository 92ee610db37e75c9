/*
 * Runs on the IntentService's single worker thread, so load requests are handled one after
 * another. A map is registered only when load returns without throwing; on any failure the partly
 * filled map is dropped, yet a broadcast still goes out.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap on a worker thread, registers it with
 * AudioCacheService under FILENAME, then broadcasts LOADED, FILE_NOT_FOUND or ERROR, each echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
        // Defaults to false and is only echoed back; the loader itself never merges or deletes
        // anything.
        boolean mergeAndDelete = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The result names the action, e.g. a missing file sends
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        broadcast.putExtra("com.norlavan.chinesemusicinstrumental.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
