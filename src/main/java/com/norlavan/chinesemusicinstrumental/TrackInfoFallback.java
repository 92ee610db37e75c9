/*
 * Shows the track info dialog built only from the item's own title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoFallback implements Runnable {
    final Radio247837 radio;
    final AudioItem item;

    TrackInfoFallback(Radio247837 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio247837.resetTrackInfoState(this.radio);
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // TrackInfoReceiver; refreshTrackInfoViews then pushes the new values.
        Radio247837.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio247837.refreshTrackInfoViews(this.radio);
        // Set before showDialog.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
