/*
 * Removes dialog 3 from the given Radio247840 and shows a long toast saying track info could not
 * be obtained.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class Radio247840ErrorRunnable implements Runnable
 {
    final Radio247840 radio;

    Radio247840ErrorRunnable(Radio247840 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
