/*
 * Runs the app's audio download cache as an Android service. It keeps an in-memory AudioCacheMap
 * for the selected cache file and sends downloads to FileDownloader. It saves and loads maps
 * through AudioCacheSaver and AudioCacheLoader, and finishes downloads for other cache files
 * through AudioCacheUpdater; each of these reports back by local broadcast to a receiver
 * registered in onCreate. Those receivers update the map, the name fields (currentFileName,
 * loadingFileName, pendingSaveFileName, pendingLoadFileName) and downloadingKeys, then
 * re-broadcast results under AudioCache actions. The static cacheMaps registry passes maps between
 * services by file name. A foreground counter goes up when a download is requested and down on
 * each end event; at zero the cache is saved if changed and the notification is removed.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, returning a ServiceBinder from onBind, and as a started service
 * driven by the action strings in onStartCommand.
 */
public class AudioCacheService  extends Service implements CacheLoader {

    /**
     * This value is the first constructor argument of every AudioCacheMap this class creates, so
     * changing it changes all of them at once.
     */
    static final int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * An optional in-process observer; statusListener calls it after sending the STATUS_CHANGE
     * broadcast, and only when it is non-null.
     */
    private CacheStatusListener listener;
    /**
     * Set from pendingSaveStartTime when a save of the current file reports SAVED, not from the
     * time the result arrives.
     */
    private long lastSaveTime;
    /**
     * Recorded when a save starts so that changes made while the save runs still count as unsaved.
     * Example: the save starts at 1000, an item changes at 1500 and SAVED arrives at 2000;
     * lastSaveTime becomes 1000, which is less than 1500, so hasChangedSinceSave stays true.
     */
    private long pendingSaveStartTime;
    /**
     * Stamped by statusListener and by the loader receiver; compared with lastSaveTime to decide
     * whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Empty means no file is selected yet; selectFile treats that case as the first selection and
     * keeps the current map's items.
     */
    private String currentFileName = "";
    /**
     * Counts open foreground requests. startForegroundNotification raises it and
     * endForegroundNotification lowers it, clamped at zero.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys whose download this service is tracking. The field is null instead of an empty set:
     * each removal site nulls it after the last key, and isDownloading checks for null.
     */
    private Set<String> downloadingKeys;
    /**
     * Shared by every instance and reachable through the public static accessors, so other
     * components can fetch a map by file name. It is created lazily and stays null until the first
     * putCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Every call uses the same notification id, so repeated calls replace the shown notification
     * and only the counter records how many requests are open. Each call must be matched by one
     * endForegroundNotification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        final int id = R.id.audio_download_notification;
        startForeground(id, notification);
    }

    /**
     * ConcurrentHashMap rejects null keys and values. For that reason a null or empty name is
     * ignored, and a null map is turned into a removal of that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null when the name is empty, when the registry has not been created yet, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Persists a "notfound_" flag for the name in this service's private preferences; isNotFound
     * reads it back, and preloadCache uses it to skip that file. apply() writes asynchronously,
     * but later reads in this process already see the new value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        final String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * The map goes into the static registry before the saver starts, because the intent carries
     * only the file name. Only one pending name is tracked: a request for the name already pending
     * returns, while a request for another name replaces it, and the saver receiver then ignores
     * results for the earlier name. The saver is started as a foreground service, so on newer
     * Android versions it must call startForeground soon after starting.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(pendingSaveFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        pendingSaveFileName = filename;
        pendingSaveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes filename the active cache. If no map is held for it in memory, a fresh empty map is
     * made active, or with fromTemp the current map is kept, and it is filled in later by the
     * loader's LOADED broadcast. Otherwise the held map is
     * reattached to this service's listeners and, when fromTemp is true, items from the current
     * map are merged into it.
     */
    private void switchCache(String filename, boolean fromTemp) {
        AudioCacheMap tempCache = getCacheMap(filename);
        if (tempCache == null) {
            // When fromTemp is true and a map exists, the current map becomes the new file's map,
            // so items gathered before any file was selected carry over. Otherwise a fresh empty
            // map is made.
            if (!fromTemp || cacheMap == null) {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cacheMap.statusListener = statusListener;
            // Registered under the new name before the load starts. When LOADED arrives, the
            // loader receiver calls switchCache again with fromTemp and picks up whatever map the
            // registry then holds for this name.
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // A map taken from the registry may have been stored without this service's listeners,
            // or with an earlier instance's, so both are set again before it becomes current.
            tempCache.onDeleteListener = deleteListener;
            tempCache.statusListener = statusListener;
            // Merging only happens between two distinct maps; when the registry already holds the
            // current map, nothing is merged into itself.
            if (fromTemp && cacheMap != null && tempCache != cacheMap) {
                tempCache.mergeItems(cacheMap);
            }
            cacheMap = tempCache;
        }
        // The loader receiver compares each LOADED file name with this field, so it must name the
        // file just selected.
        currentFileName = filename;
    }

    /**
     * Returns false for an empty name and for any name never passed to markNotFound.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return false;
        final String key = "notfound_" + filename;
        return prefs.getBoolean(key, false);
    }

    /**
     * Installed on every map this service makes current. A successful deletion becomes a DELETED
     * broadcast, and a failure becomes an ERROR broadcast with a formatted message.
     */
    private final AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener(){

        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteListener above is already set when
     * this map is built. statusListener below is not set yet, so onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change stamps lastChangeTime, which marks the cache dirty for saveCacheIfNeeded.
     * The change is then broadcast and forwarded to listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * A change in the same millisecond as the save start counts as saved, since the comparison is
     * strict.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCacheIfNeeded() {
        if (!hasChangedSinceSave()) return;
        final long timestamp = System.currentTimeMillis();
        // startSaving can still skip the request, for example when no file is selected or a save
        // of this name is already pending.
        startSaving(currentFileName, cacheMap);
    }

    private void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum constant name, so receivers must compare against
        // CacheState names.
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.STATUS", state.name());
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process; all the receivers below and all
        // results sent by this class go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel
                    (NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map is replaced when it is AudioCacheMap.defaultInstance, so the listeners set next
        // go on a map owned by this service rather than on that shared one.
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultInstance) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so registration happens once per instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Gives pendingSaveFileName a non-null value, which startSaving's equals check and
                // the saver receiver's comparison rely on.
                pendingSaveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Gives loadingFileName a non-null value, so loadCache's duplicate check and the
                // loader receiver's comparisons work before any load has started.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast reaches this service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs after unregistering, so its result goes to no receiver of this instance.
        // The map is already in the static registry for the saver to read.
        saveCacheIfNeeded();
        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached and it no longer calls back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.onDeleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each recognised action string selects one branch; an unknown action does nothing beyond
        // returning START_NOT_STICKY.
        final String action = intent.getAction();
        // START only brings the service up; the empty branch is all the work it needs.
        if (action.equals("com.norlavan.chinesemusicinstrumental.AudioCache.action.START")) {

        } else if (action.equals("com.norlavan.chinesemusicinstrumental.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
            // An empty or missing FILENAME falls back to the selected file, so a caller can save
            // the current cache without knowing its name.
            if ((filename == null || filename.length() ==0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last save's start time.
            if (!ifChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.norlavan.chinesemusicinstrumental.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.norlavan.chinesemusicinstrumental.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra is the item key throughout this class; the DOWNLOAD branch passes
            // OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT straight to enqueueDownload.
            String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
            deleteCached(key);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it; pending
        // work is driven by the broadcasts from the helper services.
        return START_NOT_STICKY;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose load is in flight, or empty when idle. loadCache ignores a second
     * request for the same name.
     */
    private String loadingFileName;

    /**
     * The set is created lazily because removal sites null it once it empties; adding an existing
     * key leaves it unchanged.
     */
    private void addDownloading(String fromUri) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(fromUri);
    }

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the selected one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.KEY");
                if (key == null || key.length() == 0) return;
                final String path = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
                // The autoplay PendingIntent travels in the extras copied into the updater intent,
                // so it can still be fired here. A CanceledException means its target is gone, and
                // the error is dropped on purpose.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Both branches broadcast DOWNLOADED, but the foreground request is ended only
                // when this service was tracking the key. An untracked key would otherwise lower a
                // count it never raised.
                if (isDownloading(key)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    endForegroundNotification();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.KEY");
                if (key == null || key.length() == 0) return;
                // A cancelled or failed update releases the key and ends the foreground request
                // only for a tracked key. No AudioCache broadcast is sent for these two cases.
                if (isDownloading(key)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    endForegroundNotification();
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isDownloading(key)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    endForegroundNotification();
                }
            }
        }
    }

    /**
     * Names a load to run once the current save reports back. Each of the three saver results
     * starts it and then clears it.
     */
    private String pendingLoadFileName = "";

    /**
     * Receives results from AudioCacheLoader. MERGE_AND_DELETE marks results of preloadCache,
     * which fold a stored file into the selected cache, apart from ordinary loads started by
     * loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge into the selected file itself is refused, because the steps
                        // below would delete that file.
                        if (filename.length() == 0 || filename.equals(currentFileName)) return;
                        // The loader stores the loaded map in the registry under the file's name.
                        // If none is there, the merge has nothing to work with and stops before
                        // anything is deleted.
                        AudioCacheMap tempCache = getCacheMap(filename);
                        if (tempCache == null) return;
                        if (tempCache != null) {
                            tempCache.onDeleteListener = deleteListener;
                            tempCache.statusListener = statusListener;
                            // The live map's items are merged into the loaded map. The loaded map
                            // then becomes current under the selected name. Example: preloading
                            // "old" while "songs" is selected leaves the merged map registered as
                            // "songs".
                            if (tempCache != cacheMap && cacheMap != null) {
                                tempCache.mergeItems(cacheMap);
                            }
                            cacheMap = tempCache;
                            putCacheMap(currentFileName, cacheMap);
                        }
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. The merged source is deleted in the background, and the
                        // result of the deletion is not used.
                        File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {

                                }
                            });
                            task.execute(path);
                        }
                        // Marking the merged file as not found stops preloadCache from loading it
                        // again, and removing its registry entry drops the stale map.
                        markNotFound(AudioCacheService.this, filename);
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        // Stamping the change time makes the merged map dirty, so the next
                        // saveCacheIfNeeded writes it under the selected name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (filename.equals(currentFileName)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                // Cancellation is reported only for the load this service is waiting for. Results
                // for other names are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded so it is not tried again; a
                // missing file on a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only a failure of the awaited normal load
                // is broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Name of the save in flight, set by startSaving and reset to empty on each result. Empty
     * means no save is pending once onCreate has run.
     */
    private String pendingSaveFileName;

    /**
     * Receives results from AudioCacheSaver. Each result is matched against pendingSaveFileName,
     * and results for any other name are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFileName)) return;
                final long timestamp = pendingSaveStartTime;
                // Only a save of the selected file moves lastSaveTime, because the dirty check
                // tracks the current map alone.
                if (filename.equals(currentFileName)) {
                    lastSaveTime = timestamp;
                }
                broadcastSaved(filename);
                pendingSaveFileName = "";
                // A load deferred behind this save starts only now, so the saver finishes reading
                // the map before a load can act on the registry.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFileName)) return;
                broadcastCancelled(filename);
                pendingSaveFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.norlavan.chinesemusicinstrumental.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME");
                if (filename == null || !filename.equals(pendingSaveFileName)) return;
                broadcastError();
                pendingSaveFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    final void loadCache(String filename) {
        // A request for the file already loading returns early. loadingFileName is set before the
        // service starts, so a repeat request that arrives in the meantime is also ignored.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        loadingFileName = filename;
        // The loader is started with plain startService, unlike the saver and updater, which are
        // started as foreground services.
        startService(intent);
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns the last segment of a path, split at '/' or, failing that, at '\'.
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // A backslash is searched only when no slash exists. Example: "a/b\c.mp3" splits at the
        // slash (index 1) and returns "b\c.mp3", while "x\y.mp3" returns "y.mp3".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        // With no separator the path is returned whole, and a path ending in a separator gives an
        // empty string.
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Receives events from FileDownloader. An event applies here when it is tagged with the
     * selected cache file or its key is in the current map; other events are ignored, except a
     * finished download tagged with another file, which goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentFile = false;
            // enqueueDownload and cancelDownload tag each request with the file name selected at
            // that time, so a file switch makes later events for that download count as not
            // current.
            String audioCacheFilename = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFileName)) {
                isCurrentFile = true;
            }
            if ("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    String path = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH");
                    // Setting the status fires statusListener, which broadcasts STATUS_CHANGE and
                    // marks the cache dirty. The DOWNLOADING broadcast adds the save path on top.
                    cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // The key is tracked here as well, since a download may have been requested by
                    // another instance or before a restart; the set ignores duplicates.
                    addDownloading(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    String path = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH");
                    // The flag is set before the status, so a listener reacting to DOWNLOADED
                    // already sees the item flagged; deleteCached clears this flag again.
                    cacheMap.setItemFlag(key, true);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the key is removed, because after removal isDownloading
                    // would return false and the foreground request would never end.
                    boolean wasDownloading = (isCurrentFile || isDownloading(key));
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (wasDownloading) {
                        endForegroundNotification();
                    }
                }
                // The updater runs even when the block above also handled the event through
                // hasItem, so the download is recorded in the cache file it was requested for.
                if (!isCurrentFile) {
                    String path = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH");
                    if (audioCacheFilename == null || audioCacheFilename.length() == 0
                            || key == null || key.length() == 0
                            || path == null || path.length() == 0) return;
                    Intent serviceIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All original extras are copied first, so the updater gets AUTOPLAY and
                        // AUTOPLAY_INTENT; the three explicit extras below then make sure its keys
                        // are set.
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.KEY", key);
                    serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            } else if ("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    // Both byte counts default to 0 when absent. They are cast to int for
                    // NotificationCompat.setProgress.
                    long progress = intent.getLongExtra("com.norlavan.chinesemusicinstrumental.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.norlavan.chinesemusicinstrumental.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH");
                    String filename = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // The same id as the foreground notification is used, so this updates the
                    // shown download notification in place instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    cacheMap.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                    // For the selected file the foreground request is ended even if the key was
                    // not tracked, just like the DOWNLOADED branch does with wasDownloading.
                    if (isCurrentFile || isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        endForegroundNotification();
                    }
                }
            } else if ("com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI");
                if (key == null || key.length() == 0) return;
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    cacheMap.setItemStatus(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
                    // The downloader's message is sent in the FILE extra of the ERROR broadcast;
                    // broadcastErrorMessage uses ERROR_MESSAGE for its message instead.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        endForegroundNotification();
                    }
                }
            }
        }
    }

    private void endForegroundNotification() {
        foregroundCount--;
        // Clamping at zero absorbs extra calls for keys that were tracked without a matching
        // start. The cache is saved, if dirty, when the last request ends, before the notification
        // is removed.
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCacheIfNeeded();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so progress updates only change the text and the bar.
     * setOnlyAlertOnce keeps those updates silent, and setOngoing keeps the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL);
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final boolean isDownloading(String key) {
        // A null key or an empty tracking set (stored as null) both give false.
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * A generic error carries an empty FILE extra, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when a cached file already exists on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public final void selectFile(String filename) {
        // Empty names are ignored. Picking the file already selected does nothing, so its map is
        // not saved or reloaded.
        if (filename.length() == 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;
            // The first selection keeps the live map's items: switchCache reuses it with fromTemp,
            // then merges it with any stored map for the file.
            if (currentFileName == null || currentFileName.length() == 0) {
                switchCache(filename, true);
                return;
            }
            // The outgoing file's map is saved and kept in the registry under its old name before
            // the switch, so a later switch back can reuse it.
            saveCurrentCache();
        }
        // Also reached when cacheMap is null, as after onDestroy; switchCache then builds a new
        // map.
        switchCache(filename, false);
    }

    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    private void saveCurrentCache() {
        // Registering first lets startSaving skip its own registration if its guard returns early,
        // and still leaves the map reachable under the old name.
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Saves the current cache map under the given file name.
     *
     * @param filename
     *  the file name to save the map of cached files.
     */
    private void saveCache(String filename) {
        // Goes through startSaving, so the rule of one pending save per name applies here as well.
        startSaving(filename, cacheMap);
    }

    public final void preloadCache(String filename) {
        // Names marked not found by an earlier merge are skipped, so a deleted file is not
        // requested again. The selected file is skipped too, since the merge receiver would refuse
        // it.
        if (filename.length() == 0 || isNotFound(this, filename)) return;
        if (filename.equals(currentFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FILENAME", filename);
        // loadingFileName is not touched here, so a preload never blocks or replaces a normal
        // load; its results are routed by MERGE_AND_DELETE instead.
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Sets the flag on a cache item.
     *
     * @param key
     *  The key of the item.
     * @param flag
     *  The new flag value.
     */
    public final void setItemFlag(String key, boolean flag) {
        // Each of these delegates is a no-op when cacheMap is null, as it is after onDestroy.
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
        }
    }

    /**
     * Sets the status on a cache item.
     *
     * @param key
     *  The key of the item.
     * @param state
     *  The new state.
     */
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, state);
        }
    }

    /**
     * Sets the status on a cache item with the given priority.
     *
     * @param key
     *  The key of the item.
     * @param priority
     *  The priority of the new status.
     * @param state
     *  The new status.
     */
    public final void setItemStatusWithPriority(String key, int priority, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatusWithPriority(key, priority, state);
        }
    }

    /**
     * Sets the priority for the cache item's status.
     *
     * @param key
     *  The key of the item.
     * @param priority
     *  The new priority.
     */
    public final void setItemPriority(String key, int priority) {
        if (cacheMap != null) {
            cacheMap.setItemPriority(key, priority);
        }
    }

    /**
     * Gets the download directory of the backing cache.
     *
     * @return
     *  The cache directory name.
     */
    public final String getCacheDirectory() {
        // An empty string means no map is present, as after onDestroy; getCachedFilePath then
        // builds a path from it.
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * Enqueues a download. If the download can start, the status of the cache
     * item is set to {@link CacheItem.CacheState#QUEUED}.
     *
     * @param key
     *  The URI of the file.
     * @param overwrite
     *  If true, download even if the file is already cached.
     * @param autoplay
     *  Flag indicating if the file should be autoplayed after download completes.
     * @param autoplayIntent
     *  The Intent to perform the autoplay.
     * @return
     *  True if the file is already downloading, already cached, or was enqueued for download.
     */
    public final boolean enqueueDownload(String key,
                                         boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // The foreground start below runs before the null and cached checks, so a call that
        // returns false or finds the file already cached lowers foregroundCount again at once.
        // An enqueued download lowers it by a later end broadcast.
        if (isDownloading(key)) return true;
        // The content text is cleared, because the shared builder may still hold the file name
        // from an earlier progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cacheMap == null || key == null || key.length() == 0) {
            endForegroundNotification();
            return false;
        }
        // A cached entry counts only if its file still exists. If the file is gone, the code falls
        // through and downloads it again.
        if (!overwrite && cacheMap.isCached(key)) {
            String path = cacheMap.getCachedPath(key);
            File cached = new File(path);
            if (cached.exists()) {
                cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                endForegroundNotification();
                return true;
            }
        }
        // When CacheSettings.canDownload() is false, the code jumps to the end, undoes the
        // foreground request and returns false.
        if (CacheSettings.canDownload()) {
            cacheMap.setItemStatus(key, CacheItem.CacheState.QUEUED);
            // Makes sure the directory exists; the mkdirs result is ignored because an existing
            // directory is fine.
            new File(cacheMap.getCacheDirectory()).mkdirs();
            String cacheKey = cacheMap.generateCacheKey(key);
            // The generated key is stored as the item's cached path, and the TO_PATH sent below is
            // whatever getCachedPath then returns.
            cacheMap.setCachedPath(key, cacheKey);
            // Start the downloader service for this item.
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", key);
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH", cacheMap.getCachedPath(key));
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", autoplay);
            // Tags the request with the selected file so FileDownloaderReceiver can tell whether a
            // later event belongs to the current cache.
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUDIO_CACHE_FILENAME", currentFileName);
            long timestamp = System.currentTimeMillis();
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TIMESTAMP", timestamp);
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The overwrite choice has already been applied by the cached-file check above; the
            // downloader is always sent false.
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(
                    "com.norlavan.chinesemusicinstrumental.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // The key is tracked only after the downloader is started; the DOWNLOADING event adds
            // it again without effect.
            addDownloading(key);
            return true;
        }
        endForegroundNotification();
        return false;
    }

    /**
     * Enqueues the item for download unless it is already cached.
     *
     * @param key
     *      The URI of the file to download.
     *
     * @return
     *      {@code true} if the item is downloading, cached or was queued.
     */
    public final boolean downloadIfNeeded(String key) {
        // No overwrite and no autoplay, so an item whose file exists returns true at once after an
        // ALREADY_IN_CACHE broadcast.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Cancels a queued or running download.
     *
     * @param key
     *      The URI of the file.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null) return;
        if (key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            // Only queued or running items get a cancel request. The outcome comes back as a
            // FileDownloader CANCELLED event, which sets the status and ends the foreground
            // request.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", key);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a file from the cache and disk, if it is stored there.
     *
     * @param key
     *      The URI of the file to delete.
     *
     * @return
     *      {@code true} if the item was cached.
     */
    public final boolean deleteCached(String key) {
        // Deletion is also gated by CacheSettings.canDownload(), so when downloads are not allowed
        // nothing is removed and false is returned.
        if (cacheMap == null || key == null || key.length() == 0
                || !CacheSettings.canDownload())
            return false;
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getCachedPath(key);
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                // A file on disk is deleted in the background, and the item is reset in the
                // callback only after a successful delete; a missing file is reset right away.
                if (cacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(key, false);
                                cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setItemFlag(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            // True means the item was cached, not that deletion succeeded. An empty cached path
            // also returns true without resetting the item.
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.norlavan.chinesemusicinstrumental.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", key);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets a cache item by key.
     *
     * @param key
     *  The key of the item to get.
     *
     * @return
     *  The cached item.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            // Without a map, the item comes from CacheItem.getItem() instead of null, so callers
            // do not need a null check.
            return CacheItem.getItem();
        }
    }

    /**
     * Tests if the given key exists in the cache.
     *
     * @param key
     *  The key to check.
     * @return
     *  True if the key is contained in the cache.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    /**
     * Tests if the given key has a file downloaded in the cache.
     *
     * @param key
     *  The key to check.
     * @return
     *  True if the file is cached.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Gets the absolute path of the cached file.
     *
     * @param key
     *  The URI (from) of the file.
     *  @return
     *  The path of the cached file.
     */
    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        } else {
            return "";
        }
    }

    public final String getCachedFilePath(String fileName) {
        // Joins with "/" without checking the directory. Example: "/files/cache" and "a.mp3" give
        // "/files/cache/a.mp3", while with no map the result is "/a.mp3".
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * Gets the cache key for the given key.
     *
     * @param key
     *  The key to look up in the cache.
     * @return
     *  The filename of the cache item.
     */
    public final String getCacheKey(String key) {
        // Returns an empty string instead of null when no map is present, as after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getCacheKey(key);
        } else {
            return "";
        }
    }

}
