/*
 * Checks that Radio247833's current-time view blinks only while playback is paused. A row is
 * tapped to start playing, the main looper is advanced by fixed amounts, and the view's visibility
 * is read after each step.
 */
package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Radio247833's own test; the tests it shares with other radio screens are in RadioScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Radio247833Test {
    private AppHost host;
    private Radio247833 screen;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        screen = host.open(Radio247833.class);
        // the two stations plus the two the manager read from the station list
        host.runUntilListed(screen, 4);
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        View time = screen.findViewById(R.id.time_current);
        AppHost.row(screen, 0).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        // 1200 ms of looper time pass while playing, longer than the 500 ms step used after
        // pausing, and the time must still be visible at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Pausing hides the time at once; 500 ms later it must be shown again, which is the blink
        // the test expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
