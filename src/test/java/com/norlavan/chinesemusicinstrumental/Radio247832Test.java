package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class Radio247832Test {
    private AppHost host;
    private Radio247832 screen;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247832.class);
        runUntilListed();
    }

    @Test
    public void playsAStationOpenedFromTheLauncher() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8931/stream/Radio247832-b", service.getCurrentItem().uri);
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
    public void aStationWithoutStatusPageIsRemembered() throws IOException {
        String url = "http://127.0.0.1:" + closedPort() + "/stream/gone";
        screen.pendingItem = new AudioItem(AudioItem.Type.LIVE, url, "Gone", "");
        screen.showDialog(3);
        Dialog dialog = runUntilTrackInfoShows();

        assertEquals(url, screen.lastBadHtml);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAMissingAssetSaysNothingWasFound() {
        screen.pendingItem = new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", "");
        screen.showDialog(3);
        host.run();

        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.metadata_no_info_found_for_track, "Missing"), ShadowToast.getTextOfLatestToast());
    }

    /** Runs until the list holds the two stations plus the two the manager read from the station list. */
    private void runUntilListed() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        long end = System.currentTimeMillis() + 15000;
        while (list.getAdapter() == null || list.getAdapter().getItemCount() != 4) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the playlist did not arrive");
            }
            host.run();
        }
    }

    private Dialog runUntilTrackInfoShows() {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track info shown");
    }

    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
