/*
 * Fills the Radio247834 track-info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.norlavan.chinesemusicinstrumental;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio247834 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio247834 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoDialog();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
