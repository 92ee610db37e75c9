/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio247836 radio;
	
	TrackInfoErrorRunnable(Radio247836 radio)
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
