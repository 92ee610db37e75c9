/*
 * Closes dialog 3 on the given Radio247839 and shows a long toast saying that track info could not
 * be obtained.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class Radio247839ErrorRunnable implements Runnable {
    final Radio247839 radio;
    Radio247839ErrorRunnable(Radio247839 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
