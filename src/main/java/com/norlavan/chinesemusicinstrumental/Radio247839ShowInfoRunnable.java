/*
 * Fills the radio's track-info fields from the item's own title and description alone, sets
 * artist, album, year and shoutcast to empty strings, then flags the info as showing and opens
 * dialog 2.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247839ShowInfoRunnable implements Runnable {
    final Radio247839 radio;
    final AudioItem item;
    Radio247839ShowInfoRunnable(Radio247839 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio247839.access$5200(radio);
        Radio247839.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio247839.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
