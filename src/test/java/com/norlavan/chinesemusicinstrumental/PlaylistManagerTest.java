/*
 * Tests Radio247831_PlaylistManager by delivering LOAD and EXPAND intents through AppHost, running
 * queued work, and then checking both the broadcasts sent and the status that readStatus returns
 * afterwards. setUp builds five full broadcast action names, each as the manager's action prefix +
 * "broadcast." + a short name. AppHost.record then collects every matching intent into received,
 * in arrival order. receivedActions strips the prefix, so tests compare short names, and extras
 * are addressed as the EXTRA prefix followed by a key.
 */
package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistExpander;
import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Radio247831_PlaylistManager's LOAD and EXPAND jobs and the statuses they leave. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Intents sent to the manager use ACTION + "action.X", and the manager's broadcasts use ACTION
     * + "broadcast.X".
     */
    private static final String ACTION = Radio247831_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.";

    private Application app;
    private AppHost host;
    private List<Intent> received;

    @Before
    public void setUp() {
        AppHost.stationServer();
        app = RuntimeEnvironment.getApplication();
        host = new AppHost();
        // The short names are rewritten in place to full action names before the array is handed
        // to AppHost.record.
        String[] actions = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = ACTION + "broadcast." + actions[i];
        }
        received = AppHost.record(actions);
    }

    private List<String> receivedActions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Removes the shared prefix, e.g. ACTION + "broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(intent.getAction().substring((ACTION + "broadcast.").length()));
        }
        return names;
    }

    @Test
    public void loadWithoutFileReportsNotFound() {
        // For a file that does not exist, exactly one PLAYLIST_NOT_LOADED broadcast is expected,
        // carrying status NOT_FOUND, and the same status is stored.
        host.deliver(Radio247831_PlaylistManager.createLoadIntent(app, "absent_playlist.json"));
        host.run();

        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), receivedActions());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio247831_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        Playlist playlist = new PlaylistExpander("Radio247831/radio_playlist_2", "Radio 1").expand(
                new String[] {"http://localhost:8931/stream/a"}, new String[] {"A"}, new String[] {"a"}, new String[] {"live"}).build();
        new PlaylistLoader(playlist).save(app, "old_playlist.json");
        // The 20 ms wait makes the file at least 20 ms old, past MAX_AGE_MILLISECS of 10, so the
        // load reports STALE rather than loading it.
        Thread.sleep(20);

        host.deliver(new Intent(ACTION + "action.LOAD", null, app, Radio247831_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "old_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        host.run();

        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED"), receivedActions());
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Radio247831_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandReplacesShellAndSavesIt() {
        // The shell has only a key and a playlistId, and EXPAND fills it from the four resource
        // arrays.
        PlaylistExpander shell = new PlaylistExpander(app);
        shell.key = "Radio247831/radio_playlist_2";
        shell.playlistId = Radio247831.class.getName();
        Radio247831_PlaylistManager.setCurrentPlaylist(shell.build());

        // SAVE_AFTER_EXPANDING makes the manager follow PLAYLIST_EXPANDED with PLAYLIST_SAVED, in
        // that order.
        host.deliver(new Intent(ACTION + "action.EXPAND", null, app, Radio247831_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio247831_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio247831_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio247831_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio247831_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), receivedActions());
        Playlist expanded = Radio247831_PlaylistManager.getCurrentPlaylist();
        // After expansion there are four items, with the last resolved to stream -2 and the
        // shell's playlistId kept. The file is written, the stored status is SAVED, and the
        // loading/expanding flag is cleared.
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8931/stream/Radio247831-2", expanded.getUri(3));
        assertEquals(Radio247831.class.getName(), expanded.playlistId);
        assertTrue(app.getFileStreamPath("expanded_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Radio247831_PlaylistManager.readStatus(app));
        assertFalse(Radio247831_PlaylistManager.isLoadingOrExpanding(app));
    }
}
