/*
 * Shows dialog 2 for one AudioItem after removing dialog 3, using only the item's title and
 * description and blanking artist, album, year and shoutcast. The dialog is prepared before the
 * fields are set, then refreshTrackInfo runs and showingTrackInfo is set.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247840ShowInfoRunnable implements Runnable
 {
    final Radio247840 radio;
    final AudioItem item;

    Radio247840ShowInfoRunnable(Radio247840 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio247840.resetTrackInfo(radio);
        Radio247840.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio247840.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
