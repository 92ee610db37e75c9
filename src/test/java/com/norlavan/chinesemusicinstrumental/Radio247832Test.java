package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Radio247832's own test; the tests it shares with other radio screens are in RadioScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Radio247832Test {
    private AppHost host;
    private Radio247832 screen;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247832.class);
        // the two stations plus the two the manager read from the station list
        host.runUntilListed(screen, 4);
    }

    @Test
    public void trackInfoOfAMissingAssetSaysNothingWasFound() {
        // A missing asset set straight into the field that dialog 3 reads.
        screen.pendingItem = new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", "");
        screen.showDialog(3);
        host.run();

        // Dialog 3 must not stay open; the toast names the item's title instead.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.metadata_no_info_found_for_track, "Missing"), ShadowToast.getTextOfLatestToast());
    }
}
