/*
 * Receives fetched TrackInfo for an AudioItem and copies it into the Radio247834 track-info
 * fields, with blank artist, album and year when info is null, then shows dialog 2 in place of
 * dialog 3.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio247834 radio;
	final AudioItem item;

	TrackInfoCallback(Radio247834 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.infoTitle = item.title;
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoAlbum = info.album;
			radio.infoYear = info.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoDialog();
		radio.showDialog(2);
	}
}
