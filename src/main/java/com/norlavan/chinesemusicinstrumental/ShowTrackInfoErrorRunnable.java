/*
 * Closes the owner's track-info loading dialog (id 3) and shows a long toast saying track info
 * could not be fetched.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    // =================
    // Member Variables:
    // ==================
    final Radio247833 owner;

    // ============
    // Constructor:
    // ============
    ShowTrackInfoErrorRunnable(Radio247833 app) {
        owner = app;
    }

    // =========================
    // Runnable Interface Method:
    // =========================
    @Override
    public final void run() {
        // 3: track info loading dialog
        owner.removeDialog(3);
        // Toast.makeText needs a UI context; the owner activity serves as both context and dialog
        // host.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
