/*
 * Tests Playlist.PlaylistExpander and PlaylistLoader against the stub station server started in
 * setUp. Expanding takes four parallel arrays (uris, titles, descriptions, types), and build()
 * returns the playlist, or null in the unreachable case tested here. The loader round trip saves a
 * playlist to an app file and reads it back with load and then read.
 */
package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistExpander;
import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Expanding pls/m3u entries and saving/loading playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Application app;

    @Before
    public void setUp() {
        AppHost.stationServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects getUri for every index in order, so assertions can compare whole uri lists.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void expandReplacesPlsAndM3uEntriesByTheirStreams() {
        Playlist playlist = new PlaylistExpander("Test/radio_playlist", "Test").expand(
                new String[] {"http://localhost:8931/stream/a", "http://localhost:8931/p.pls", "http://localhost:8931/m.m3u"},
                new String[] {"A", "P", "M"},
                new String[] {"a", "p", "m"},
                new String[] {"live", "pls", "m3u"}).build();

        // Each pls or m3u entry is replaced in place by its two streams, keeping order, so 3
        // entries give 5 items. All items are typed live, and item 4 keeps the m3u entry's title
        // M.
        assertEquals(Arrays.asList("http://localhost:8931/stream/a",
                "http://localhost:8931/stream/p-1", "http://localhost:8931/stream/p-2",
                "http://localhost:8931/stream/m-1", "http://localhost:8931/stream/m-2"), uris(playlist));
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(playlist.getItem(i).type.isLiveStream());
        }
        assertEquals("M", playlist.getItem(4).title);
    }

    @Test
    public void expandOfUnreachablePlaylistFileGivesNull() {
        // One unreachable pls entry makes build() return null rather than a partial playlist.
        Playlist playlist = new PlaylistExpander("Test/radio_playlist", "Test").expand(
                new String[] {"http://localhost:8931/stream/a", "http://localhost:8931/missing/p.pls"},
                new String[] {"A", "P"},
                new String[] {"a", "p"},
                new String[] {"live", "pls"}).build();

        assertNull(playlist);
    }

    @Test
    public void loaderSaveThenLoadGivesSamePlaylist() throws Exception {
        PlaylistExpander builder = new PlaylistExpander("Radio247831/radio_playlist_2", "Radio 1");
        builder.playlistId = Radio247831.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.expand(
                new String[] {"http://localhost:8931/stream/a", "http://localhost:8931/files/b.mp3", "c.mp3"},
                new String[] {"A", "B", "C"},
                new String[] {"a", "b", "c"},
                new String[] {"live", "file", "asset"}).build();
        // A current index other than 0 is set before saving, along with repeat mode and
        // playlistId, so the round trip carries more than the items.
        playlist.setCurrentIndex(1);
        PlaylistLoader saver = new PlaylistLoader(playlist);
        saver.save(app, "round_trip.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, "round_trip.json");
        Playlist loaded = loader.read(app);

        assertTrue(loaded.isEqualTo(playlist));
        // After load, the loader holds the same timestamp that the saver wrote, and the folder
        // comes from the key's part before the slash.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(playlist.playlistId, loaded.playlistId);
        assertEquals("Radio247831", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.getItem(2).title, loaded.getItem(2).title);
    }
}
