/*
 * Runnable that removes dialog 3 from the radio screen and shows a long toast saying track info
 * could not be obtained.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class Radio247835ErrorRunnable implements Runnable {
    final Radio247835 radio;

    Radio247835ErrorRunnable(final Radio247835 radio) {
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
