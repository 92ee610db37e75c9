package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();

        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("http://localhost:8931/stream/Radio247838-b", audio.getCurrentItem().uri);
        assertEquals("Radio 8 Stream B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationStats() {
        showTrackInfo(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void unreadableStatusPageShowsAnError() {
        item(0).uri = "http://127.0.0.1:9/stream/none";
        showTrackInfo(0);

        assertEquals(screen.getString(R.string.error_getting_track_information), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private AudioItem item(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Picks "Track info" in the row's context menu (group 6, item id = row) and waits for the answer. */
    private void showTrackInfo(int position) {
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // the status page is read on a background thread
        for (int i = 0; i < 20 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowToast.shownToastCount() == 0; i++) {
            host.run();
        }
    }
}
