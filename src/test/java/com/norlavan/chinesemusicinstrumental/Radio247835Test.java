package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio247835Test {
    private AppHost host;
    private Radio247835 screen;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247835.class);
    }

    @Test
    public void playsAStationOpenedFromTheLauncher() {
        AppHost.row(screen, 0).performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8931/stream/Radio247835-a", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void reopeningLoadsTheSavedPlaylist() {
        final boolean[] loaded = {false};
        AppHost.receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_LOADED");

        Radio247835 again = host.open(Radio247835.class);

        assertTrue(loaded[0]);
        RecyclerView list = again.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAStationShowsItsListenerFigures() {
        Dialog dialog = host.showTrackInfo(screen, 0);

        TextView figures = dialog.findViewById(R.id.shoutcast_text);
        assertEquals(View.VISIBLE, figures.getVisibility());
        assertTrue(figures.getText().toString().startsWith(screen.getString(R.string.metadata_status_online)));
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
