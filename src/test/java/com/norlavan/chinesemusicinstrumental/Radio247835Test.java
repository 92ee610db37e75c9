/*
 * Opens Radio247835 twice and checks that the second open announces a loaded playlist by broadcast
 * and shows four rows in its list.
 */
package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio247835's own test; the tests it shares with other radio screens are in RadioScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Radio247835Test {
    private AppHost host;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        host.open(Radio247835.class);
    }

    @Test
    public void reopeningLoadsTheSavedPlaylist() {
        // A one-element array, because the anonymous receiver can only write into a final local.
        final boolean[] loaded = {false};
        AppHost.receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_LOADED");

        // The receiver is registered before this second open, and the assertions follow without
        // any host.run, so the broadcast must arrive while open runs.
        Radio247835 again = host.open(Radio247835.class);

        assertTrue(loaded[0]);
        RecyclerView list = again.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
