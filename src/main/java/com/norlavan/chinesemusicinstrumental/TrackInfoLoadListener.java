/*
 * Fills the owner's track info fields from the item and an optional looked-up TrackInfo, then
 * shows dialog 2 with them.
 */
package com.norlavan.chinesemusicinstrumental;

/**
 * A track information load listener.
 */
final class TrackInfoLoadListener implements TrackInfoListener
{
    final Radio247838 owner;

    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The controlling object.
     * @param item The item of interest.
     */
    TrackInfoLoadListener(Radio247838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    /**
     * @see com.norlavan.chinesemusicinstrumental.TrackInfoListener#onTrackInfo(com.norlavan.chinesemusicinstrumental.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        // Resetting first means the values assigned below are the ones that remain afterwards.
        owner.resetTrackInfo();

        // Update the track info values.
        owner.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings rather than null; title and
        // description still come from the item.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();

        owner.showingTrackInfo = true;

        // The dialog is prepared only after every field is set, unlike TrackInfoResetRunnable,
        // which prepares it before assigning values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
