package com.norlavan.chinesemusicinstrumental;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick now and every 500 ms on the main thread between start() and stop(). */
public class BlinkController {

    /**
     * Interval between the end of one tick and the start of the next, in ms.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reposts only after the tick returns, so a tick that throws ends the cycle.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // a second start restarts the cycle instead of adding one
        handler.removeCallbacks(loop);
        // The first tick runs at once on the caller's thread; later ticks run on the main thread.
        loop.run();
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
