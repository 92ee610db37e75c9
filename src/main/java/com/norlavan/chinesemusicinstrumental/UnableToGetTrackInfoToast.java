/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Radio247837 radio;
    UnableToGetTrackInfoToast(Radio247837 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        // The radio serves as the Context for the toast.
        Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
