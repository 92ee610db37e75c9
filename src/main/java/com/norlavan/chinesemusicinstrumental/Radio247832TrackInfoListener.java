/*
 * Takes a TrackInfo lookup result for one item and fills the activity's track info fields,
 * following the same steps as the show-info runnable except that artist, album and year come from
 * the result; it then removes dialog 3 and the Shoutcast title handler callbacks and opens dialog
 * 2.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247832TrackInfoListener implements TrackInfoListener {
	final Radio247832 radio;
	final AudioItem item;

	Radio247832TrackInfoListener(Radio247832 activity, AudioItem audioitem) {
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.removeShoutcastTitleHandlerCallbacks();
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setAlbumArtBitmap();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
