package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.text;
import static org.junit.Assert.assertEquals;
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
public class Radio247840Test {
    private AppHost host;
    private Radio247840 screen;

    @Before
    public void open() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247840.class);
    }

    @Test
    public void playsTheTappedStation() {
        AppHost.row(screen, 1).performClick();
        host.run();

        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("http://localhost:8931/stream/Radio247840-b", audio.getCurrentItem().uri);
        assertEquals("Radio 10 Stream B", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationStats() {
        assertTrue(host.showTrackInfo(screen, 0) instanceof AlertDialog);

        String stats = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void unreadableStatusPageIsRememberedAndInfoShownWithoutStats() {
        String uri = AppHost.unreachableStream();
        AppHost.item(screen, 0).uri = uri;
        assertTrue(host.showTrackInfo(screen, 0) instanceof AlertDialog);

        assertEquals(uri, screen.lastBadUrl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio 10 Stream A", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutATrackSaysSo() {
        screen.showDialog(3);
        host.run();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
