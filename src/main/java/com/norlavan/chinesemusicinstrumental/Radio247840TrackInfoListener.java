/*
 * When a TrackInfo lookup answers, removes dialog 3, fills the track-info fields of Radio247840
 * for one AudioItem and shows dialog 2. Artist, album and year come from the TrackInfo, or become
 * empty strings when it is null. The title and description come from the item, and the shoutcast
 * field is cleared.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247840TrackInfoListener implements TrackInfoListener
 {
    final Radio247840 radio;
    final AudioItem item;


    Radio247840TrackInfoListener(Radio247840 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio247840.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio247840.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        // Unlike Radio247840ShowInfoRunnable, the dialog is prepared after the fields are filled in and
        // refreshed.
        Radio247840.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
