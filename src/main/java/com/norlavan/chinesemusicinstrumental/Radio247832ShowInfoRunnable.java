/*
 * Builds the activity's track info from the item alone, using its title and description with blank
 * artist, album, year and Shoutcast fields, after removing dialog 3 and the Shoutcast title
 * handler callbacks, then opens dialog 2.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247832ShowInfoRunnable implements Runnable {
	final Radio247832 radio;
	final AudioItem item;

	Radio247832ShowInfoRunnable(Radio247832 activity, AudioItem audioitem) {
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeShoutcastTitleHandlerCallbacks();
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setAlbumArtBitmap();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
