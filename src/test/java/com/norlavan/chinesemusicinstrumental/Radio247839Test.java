package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio247839Test {
    private AppHost host;
    private Radio247839 screen;

    @Before
    public void open() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247839.class);
    }

    @Test
    public void playsTheTappedStation() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();

        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("http://localhost:8931/stream/Radio247839-b", audio.getCurrentItem().uri);
        assertEquals("Radio 9 Stream B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationStats() {
        showTrackInfo(0);

        String stats = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void unreadableStatusPageIsRememberedAndInfoShownWithoutStats() {
        String uri = "http://127.0.0.1:9/stream/none";
        item(0).uri = uri;
        showTrackInfo(0);

        assertEquals(uri, screen.lastBadUrl);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio 9 Stream A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutATrackSaysSo() {
        screen.showDialog(3);
        host.run();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Picks "Track info" in the row's context menu (group 6, item id = row) and waits for the dialog. */
    private void showTrackInfo(int position) {
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // the status page is read on a background thread
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            host.run();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
