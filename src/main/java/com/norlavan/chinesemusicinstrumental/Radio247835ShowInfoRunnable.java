/*
 * Runnable that closes dialog 3 and the progress display, then opens dialog 2 filled only from the
 * item's title and description, with artist, album, year and notes cleared.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247835ShowInfoRunnable implements Runnable {
    final Radio247835 radio;
    final AudioItem item;

    Radio247835ShowInfoRunnable(final Radio247835 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideTrackInfoProgress();
        // Here the view is refreshed before the fields are set, whereas
        // Radio247835TrackInfoListener refreshes it after fillTrackInfo.
        this.radio.refreshTrackInfoView();
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoNotes = "";
        this.radio.infoDescription = this.item.description;
        this.radio.fillTrackInfo();
        this.radio.trackInfoRequested = true;
        this.radio.showDialog(2);
    }
}
