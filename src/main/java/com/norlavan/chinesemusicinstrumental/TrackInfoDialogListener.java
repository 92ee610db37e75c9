/*
 * Takes the track info for one AudioItem, resets and fills the owner's track-info fields,
 * populates the views, then removes dialog 3 and shows dialog 2.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio452159 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio452159 audio, AudioItem item) {
	owner = audio;
	this.item =item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	owner.removeDialog(3);
	owner.clearTrackInfo();
	owner.trackInfoTitle = item.title;
	// A null result still opens the dialog: artist, album and year are blank, and the title and
	// description come from the item.
	if (trackInfo != null) {
	    owner.trackArtist = trackInfo.artist;
	    owner.trackAlbum = trackInfo.album;
	    owner.trackYear = trackInfo.year;
	} else {
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	}
	owner.shoutcastInfo = "";
	owner.trackDescription = item.description;
	owner.populateTrackInfoViews();
	owner.showingTrackInfo = true;
	owner.prepareTrackInfoDialog();
	owner.showDialog(2);
    }

}
