/*
 * Sends AudioCacheService its intents (DOWNLOAD, DELETE, SAVE_CACHE, LOAD_CACHE) through
 * AppHost.deliver and runs the host until quiet, then checks files on disk, notifications,
 * broadcasts and the saved cache index. Downloads fetch from the station server on port 8931,
 * which setUp starts. Two tests drive AudioCacheMap directly for its key, path and eviction rules.
 * The last one sends FileDownloader a download whose MIME type is on its refused list and expects
 * one ERROR broadcast and no file.
 */
package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** AudioCacheService's jobs when it is sent its intents, and the cache rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix the app uses for its action, extra and broadcast names.
     */
    private static final String P = "com.norlavan.chinesemusicinstrumental.";

    private Application app;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        AppHost.stationServer();
        app = RuntimeEnvironment.getApplication();
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    /**
     * The component is set because AppHost.deliver drops intents without one and finds the service
     * by the component's class name.
     */
    private Intent cacheIntent(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent cacheIntent(String action, String fromUri) {
        return cacheIntent(action).putExtra(P + "extra.FROM_URI", fromUri);
    }

    @Test
    public void downloadFetchesFileIntoCacheAndPostsProgress() {
        final String uri = "http://localhost:8931/files/x.mp3";
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // registered after the service's receiver, so it sees the notification the service posted for PROGRESS
        AppHost.receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification at the moment of each PROGRESS broadcast, so the list
                // holds the progress as it stood over time.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, P + "FileDownloader.broadcast.PROGRESS");

        host.deliver(cacheIntent("DOWNLOAD", uri));
        host.run();

        // getCachedPath maps the URI to its file in the cache directory; the file must exist once
        // the download ends.
        assertTrue(new File(service.getCachedPath(uri)).isFile());
        assertFalse(shown.isEmpty());
        // The last snapshot carries the latest progress; a maximum above 0 means the bar was given
        // a length.
        Notification progress = shown.get(shown.size() - 1);
        assertNotNull(progress);
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0);
    }

    @Test
    public void downloadWithAutoplaySendsItsIntentWhenDone() {
        Intent play = new Intent(P + "test.AUTOPLAY");
        // The broadcast is immutable; the service can only send it, and the test then looks for
        // its action among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, RequestCodes.next(), play, PendingIntent.FLAG_IMMUTABLE);

        host.deliver(cacheIntent("DOWNLOAD", "http://localhost:8931/files/autoplay.mp3")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.run();

        boolean sent = false;
        // Scans every broadcast the application recorded; once a match is found, the |= keeps sent
        // true.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent |= play.getAction().equals(broadcast.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void downloadOfACachedFileLeavesNoForegroundNotification() {
        String uri = "http://localhost:8931/files/again.mp3";
        // The first download fills the cache, so the second one finds the file already there.
        host.deliver(cacheIntent("DOWNLOAD", uri));
        host.run();

        host.deliver(cacheIntent("DOWNLOAD", uri));
        host.run();

        // isForegroundStopped is true after the service called stopForeground, so no download
        // notification is left.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = "http://localhost:8931/files/delete.mp3";
        host.deliver(cacheIntent("DOWNLOAD", uri));
        host.run();
        // The file must exist before DELETE, or the check below would pass without the delete
        // doing anything.
        File cached = new File(service.getCachedPath(uri));
        assertTrue(cached.isFile());

        host.deliver(cacheIntent("DELETE", uri));
        host.run();

        assertFalse(cached.exists());
    }

    @Test
    public void saveCacheThenLoadCacheReadsTheIndexBack() {
        String uri = "http://localhost:8931/files/index.mp3";
        String file = "index_test_cache.dat";
        // Puts one entry into the service's map so the saved index has something to read back.
        service.setItemStatus(uri, CacheItem.CacheState.QUEUED);

        host.deliver(cacheIntent("SAVE_CACHE").putExtra(P + "extra.FILENAME", file));
        host.run();
        // The map as held under that file name; kept to compare with the one LOAD_CACHE produces.
        AudioCacheMap saved = AudioCacheService.getCacheMap(file);
        assertTrue(app.getFileStreamPath(file).isFile());

        host.deliver(cacheIntent("LOAD_CACHE").putExtra(P + "extra.FILENAME", file));
        host.run();

        AudioCacheMap loaded = AudioCacheService.getCacheMap(file);
        // LOAD_CACHE builds a new map from the file instead of keeping the old object, and the
        // QUEUED state survives the trip through the file.
        assertNotSame(saved, loaded);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState(uri));
    }

    @Test
    public void cachedPathIsCacheDirectoryPlusGeneratedKey() {
        // No delete listener is needed here since nothing is evicted.
        AudioCacheMap map = new AudioCacheMap(8, null);
        String uri = "http://localhost:8931/files/path.mp3";
        String key = map.generateCacheKey(uri);
        map.setCachedPath(uri, key);

        // A path is the cache directory, a slash and the key; keys keep the .mp3 ending and differ
        // between URIs.
        assertEquals(map.getCacheDirectory() + "/" + key, map.getCachedPath(uri));
        assertTrue(key.endsWith(".mp3"));
        assertNotEquals(key, map.generateCacheKey("http://localhost:8931/files/other.mp3"));
    }

    @Test
    public void exceedingMaxItemsEvictsLowestPriorityAndReportsDelete() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.OnDeleteListener() {
            @Override
            public void onDelete(String key, String path, boolean success) {
                deleted.add(key + " " + path + " " + success);
            }
        });
        // The directory must exist for createNewFile to succeed.
        new File(map.getCacheDirectory()).mkdirs();
        String high = "http://localhost:8931/files/high.mp3";
        String low = "http://localhost:8931/files/low.mp3";
        for (String uri : new String[] {high, low}) {
            map.setCachedPath(uri, map.generateCacheKey(uri));
            assertTrue(new File(map.getCachedPath(uri)).createNewFile());
        }
        // With a limit of 2, adding a third item at priority 3 pushes the map to 3 items, so the
        // one with the lowest priority, low at 1, is evicted and high at 5 stays.
        map.setItemPriority(high, 5);
        map.setItemPriority(low, 1);
        String lowPath = map.getCachedPath(low);

        map.setItemStatusWithPriority("http://localhost:8931/files/new.mp3", 3, CacheItem.CacheState.QUEUED);

        assertFalse(map.hasItem(low));
        assertTrue(map.hasItem(high));
        assertFalse(new File(lowPath).exists());
        // The listener is told once, with the URI as key, the file's path and true because the
        // file was there and is now gone.
        assertEquals(Collections.singletonList(low + " " + lowPath + " true"), deleted);
    }

    @Test
    public void downloaderRefusesUnacceptableMimeType() {
        // Recording starts before the delivery so the ERROR broadcast can't arrive unseen.
        List<Intent> errors = AppHost.record(P + "FileDownloader.broadcast.ERROR");
        String uri = "http://localhost:8931/page.html";
        File target = new File(app.getCacheDir(), "page.html");
        // text/html is refused, and the page served at this URI is expected to be HTML.
        ArrayList<String> unacceptable = new ArrayList<>(Collections.singletonList("text/html"));

        // Delivered straight to FileDownloader with the source, target path and timestamp it
        // needs.
        host.deliver(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", target.getAbsolutePath())
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable));
        host.run();

        // Exactly one error, naming the refused URI, and nothing was written to the target path.
        assertEquals(1, errors.size());
        assertEquals(uri, errors.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(target.exists());
    }
}
