/*
 * When track info arrives, takes the title and description from the AudioItem and the artist,
 * album and year from the TrackInfo, then flags the info as showing and opens dialog 2.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247839TrackInfoListener implements TrackInfoListener {
    final Radio247839 radio;
    final AudioItem item;
    Radio247839TrackInfoListener(Radio247839 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio247839.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than kept from an earlier track.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio247839.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio247839.access$5400(radio);
        radio.showDialog(2);
    }
}
