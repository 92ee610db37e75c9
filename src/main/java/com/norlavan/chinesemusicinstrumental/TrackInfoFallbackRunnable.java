/*
 * Opens the owner's track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and stream info blank.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio452159 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio452159 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are set, while
		// TrackInfoDialogListener calls it after the views are populated.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.shoutcastInfo = "";
		owner.trackDescription = item.description;
		owner.populateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
