/*
 * Fills the radio's track info fields from a received TrackInfo, or from empty strings when none
 * arrives, then shows dialog 2 with the item's title and description.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoReceiver implements TrackInfoListener {
    final Radio247837 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio247837 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Delegates to the public method, so the same update can also be triggered by a direct
        // call.
        onTrackInfoReceived(trackInfo);
    }

    public void onTrackInfoReceived(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio247837.resetTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year empty, so the dialog shows only title and
        // description.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio247837.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // Prepared after the views are refreshed, the reverse of the order in TrackInfoFallback.
        Radio247837.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
