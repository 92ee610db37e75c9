package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered with AudioCacheService under FILENAME
 * to the app file FILENAME, on a worker thread, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This notification id is separate from AudioService's 1 and AudioCacheUpdater's 2002.
     */
    private static final int NOTIFICATION_ID = 2001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once. The
        // channel is AudioCacheService's, which starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        // The superclass queues the intent for onHandleIntent on the worker thread. The service
        // stops when the queue empties, which also removes the foreground notification.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
        String result = "SAVED";
        // Only a registered map is saved. With none, the result is ERROR and the file is left as
        // it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                // The save replaces the whole file with the map's current contents.
                map.save(this, filename);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
