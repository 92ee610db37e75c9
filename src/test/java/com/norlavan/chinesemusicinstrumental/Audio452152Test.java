/*
 * Checks the Track info dialog of Audio452152, which fills its lines from the row's track and the
 * tags read from its file or asset. Each test adds tags or an error for a URL to the metadata
 * shadow before picking the context menu entry, then runs the host until the app is quiet and
 * reads the latest dialog. When the tags can't be read, the dialog falls back on the track's own
 * title and description and hides the lines that are left empty.
 */
package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio452152's own track info tests; the tests it shares with Audio452159 are in AudioScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio452152Test {
    /**
     * The key the tags are added under; port 8931 is AppHost.PORT, where the station server
     * listens.
     */
    private static final String FILE_URL = "http://localhost:8931/files/Audio452152.mp3";
    /**
     * Adapter position of the file track; positions count from 0.
     */
    private static final int FILE_ROW = 2;

    private AppHost host;
    private AudioService audio;
    private Audio452152 screen;

    /**
     * The server is started before the host so downloads have somewhere to go; the service is
     * taken from the same host whose binder the screen binds to, so changes to it reach the
     * screen.
     */
    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        audio = host.service(AudioService.class);
        screen = host.open(Audio452152.class);
    }

    @Test
    public void trackInfoOfTheFileTrackShowsItsTagsUnderTheItemTitle() {
        // No title tag is added, which is why the title line below shows the track's own title.
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Li Wei");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silk and Bamboo");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Track info");
        // run() returns only after 300 ms with the main looper idle and no AsyncTask or
        // IntentService thread running, so the tag lookup is over.
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // the file has no title tag: the track's own title stands in
        assertEquals("Audio 1 Download", visibleText(info, R.id.title_text));
        assertEquals("Li Wei", visibleText(info, R.id.artist_text));
        assertEquals("Silk and Bamboo", visibleText(info, R.id.album_text));
        assertEquals("1998", visibleText(info, R.id.year_text));
        assertEquals("Remote file of Audio 1", visibleText(info, R.id.description_text));
        // The shoutcast line stays hidden for a file track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfADamagedFileShowsTheTrackAlone() {
        // Any retriever given this data source throws, which the screen must treat as "no tags"
        // rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL), new IllegalArgumentException("damaged"));

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Track info");
        host.run();

        // the lookup is over and the info dialog has taken the progress dialog's place
        assertNull(screen.trackInfoTask);
        // Only the title and description come from the track itself, so these two lines still
        // show.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Audio 1 Download", visibleText(info, R.id.title_text));
        assertEquals("Remote file of Audio 1", visibleText(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTrackAlone() {
        // the playing list (the screen's own) names an asset folder the app does not have
        audio.getPlaylist().folder = "missing";

        // Row 1 is an asset track, as its expected description shows; its tags can't be read
        // because the folder was changed above.
        AppHost.chooseFromContextMenu(screen, 1, "Track info");
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening Tone", visibleText(info, R.id.title_text));
        assertEquals("Asset track 2 of Audio 1", visibleText(info, R.id.description_text));
        // With no tags read, the artist and year lines are hidden instead of shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }
}
