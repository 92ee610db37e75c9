package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio247838Test {
    private AppHost host;
    private Radio247838 screen;

    @Before
    public void open() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247838.class);
    }

    @Test
    public void playsTheTappedStation() {
        AppHost.row(screen, 1).performClick();
        host.run();

        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("http://localhost:8931/stream/Radio247838-b", audio.getCurrentItem().uri);
        assertEquals("Radio 8 Stream B", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationStats() {
        showTrackInfo(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void unreadableStatusPageShowsAnError() {
        AppHost.item(screen, 0).uri = AppHost.unreachableStream();
        showTrackInfo(0);

        assertEquals(screen.getString(R.string.error_getting_track_information), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Picks "Track info" for the row and waits for the answer: its dialog or a toast. */
    private void showTrackInfo(int position) {
        AppHost.chooseTrackInfo(screen, position);
        // the status page is read on a background thread
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.shownToastCount() > 0, 15000);
    }
}
