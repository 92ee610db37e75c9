/*
 * Checks the Track info dialog of Audio452159, whose file track sits at row 3. Tags added to the
 * metadata shadow for the file's URL, the title included, fill every line of the dialog. When
 * reading the file throws, the screen shows a toast with the exception's message after a fixed
 * text, and the waiting dialog stays the latest dialog, so no info dialog opens.
 */
package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio452159's own track info tests; the tests it shares with Audio452152 are in AudioScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio452159Test {
    /**
     * Key for the tags and the error; port 8931 is the station server's.
     */
    private static final String FILE_URL = "http://localhost:8931/files/Audio452159.mp3";
    private static final int FILE_ROW = 3;

    private AppHost host;
    private Audio452159 screen;

    @Before
    public void openScreen() {
        // Server first, then a fresh host per test, which resets the local broadcasts left by
        // earlier tests.
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Audio452159.class);
    }

    @Test
    public void trackInfoOfTheFileTrackShowsItsTags() {
        // Here a title tag is given, and it takes the place of the track's own title in the
        // dialog.
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Mooring");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Li Wei");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silk and Bamboo");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Track info");
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night Mooring", visibleText(info, R.id.title_text));
        assertEquals("Li Wei", visibleText(info, R.id.artist_text));
        assertEquals("Silk and Bamboo", visibleText(info, R.id.album_text));
        assertEquals("1998", visibleText(info, R.id.year_text));
        assertEquals("Remote file of Audio 2", visibleText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreadableFileTrackEndsInAToast() {
        // The message "not an audio file" is expected at the end of the toast text, after a blank
        // line.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL), new IllegalArgumentException("not an audio file"));

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Track info");
        // Taken right after the pick and before run(), so it is the waiting dialog the pick
        // opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();

        // The toast text is the fixed sentence, two line breaks, then the exception's message.
        assertEquals("Track info could not be retrieved.\n\nnot an audio file", ShadowToast.getTextOfLatestToast());
        // no track info dialog follows the waiting one
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
