package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio247834Test {
    private AppHost host;
    private Radio247834 screen;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247834.class);
        // the two stations plus the two the manager read from the station list
        host.runUntilListed(screen, 4);
    }

    @Test
    public void playsAStationOpenedFromTheLauncher() {
        AppHost.row(screen, 1).performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8931/stream/Radio247834-b", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void gettingTrackInfoWithoutATrackReportsIt() {
        screen.pendingItem = null;
        screen.showDialog(3);
        host.run();

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAStationShowsItsListenerFigures() {
        Dialog dialog = host.showTrackInfo(screen, 0);

        TextView figures = dialog.findViewById(R.id.shoutcast_text);
        assertEquals(View.VISIBLE, figures.getVisibility());
        assertTrue(figures.getText().toString().startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aStationWithoutStatusPageIsRemembered() {
        String url = AppHost.unreachableStream();
        screen.pendingItem = new AudioItem(AudioItem.Type.LIVE, url, "Gone", "");
        screen.showDialog(3);
        Dialog dialog = host.runUntilTrackInfoShows();

        assertEquals(url, screen.lastBadHtml);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
