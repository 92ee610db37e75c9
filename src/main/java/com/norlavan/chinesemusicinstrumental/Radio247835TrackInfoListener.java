/*
 * Fills the radio's track info fields for one item from a TrackInfo lookup and then opens dialog
 * 2. The title and description always come from the item, and only artist, album and year come
 * from the lookup.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247835TrackInfoListener implements TrackInfoListener {
    final Radio247835 radio;
    final AudioItem item;

    Radio247835TrackInfoListener(final Radio247835 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
        this.radio.infoTitle = this.item.title;
        // A null lookup result still opens the dialog, with artist, album and year set to empty
        // strings rather than left at earlier values.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoNotes = "";
        this.radio.infoDescription = this.item.description;
        this.radio.fillTrackInfo();
        this.radio.trackInfoRequested = true;
        this.radio.refreshTrackInfoView();
        this.radio.showDialog(2);
    }
}
