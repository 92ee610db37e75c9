package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache file that is not the active one:
 * on a worker thread it takes the map of AUDIO_CACHE_FILENAME (the one registered with
 * AudioCacheService, else the one read from the app file, else a new one), marks KEY as
 * downloaded to PATH, saves the map to that file and broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2002;
    private static final String EXTRA_KEY = "com.norlavan.chinesemusicinstrumental.extra.KEY";
    private static final String EXTRA_PATH = "com.norlavan.chinesemusicinstrumental.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once. The
        // channel is AudioCacheService's, which starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The target cache file may differ from the active one; the registered map for it is used
        // when there is one.
        String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map is never registered. It exists only to be saved and is discarded
                // afterwards.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    // A missing file starts an empty map. Any other read or parse failure goes to
                    // ERROR, and nothing is saved.
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No saved file yet: the new map starts it.
                }
            }
            // Only the file name is stored; getCachedPath later joins it to the cache directory.
            map.setCachedPath(key, AudioCacheService.getFileName(path));
            // Pinning together with a file name is what makes isCached true. Each setter trims the
            // map but never evicts KEY itself.
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            broadcast = new Intent("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay PendingIntent is passed on untouched, and only when one was given.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown state name in the saved file. ERROR
            // carries only KEY.
            broadcast = new Intent("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
