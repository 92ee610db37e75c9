/*
 * Removes the activity's dialog with id 3 and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class Radio247832ErrorRunnable implements Runnable {
	final Radio247832 radio;

	Radio247832ErrorRunnable(Radio247832 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
