package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Radio247838's own test; the tests it shares with other radio screens are in RadioScreensTest. */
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
    public void unreadableStatusPageShowsAnError() {
        // Row 0's item now points at a stream whose status page cannot be read.
        AppHost.item(screen, 0).uri = AppHost.unreachableStream();
        AppHost.chooseTrackInfo(screen, 0);
        // the status page is read on a background thread; the answer is its dialog or a toast
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.shownToastCount() > 0, 15000);

        assertEquals(screen.getString(R.string.error_getting_track_information), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
