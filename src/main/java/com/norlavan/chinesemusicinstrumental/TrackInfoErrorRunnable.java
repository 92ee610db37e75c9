/*
 * Removes dialog 3 from the owning activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final AndromoActivity owner;

	TrackInfoErrorRunnable(AndromoActivity audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
