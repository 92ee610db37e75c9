package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio247837Test {
    private AppHost host;
    private Radio247837 screen;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247837.class);
    }

    @Test
    public void playsAStationOpenedFromTheLauncher() {
        AppHost.row(screen, 0).performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8931/stream/Radio247837-a", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void anUnreachableStatusPageIsRemembered() {
        String url = AppHost.unreachableStream();
        screen.pendingTrackItem = new AudioItem(AudioItem.Type.LIVE, url, "Gone", "");
        screen.showDialog(3);
        Dialog dialog = host.runUntilTrackInfoShows();

        assertEquals(url, screen.lastBadHtml);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void gettingTrackInfoWithoutATrackReportsIt() {
        screen.pendingTrackItem = null;
        screen.showDialog(3);
        host.run();

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
