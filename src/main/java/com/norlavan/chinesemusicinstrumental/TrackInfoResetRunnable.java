package com.norlavan.chinesemusicinstrumental;

/**
 * A track information reset/load runnable.
 *
 * @see TrackInfoErrorRunnable
 */
final class TrackInfoResetRunnable implements Runnable
{
    final Radio247838 owner;

    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The controlling object.
     * @param item The item of interest.
     */
    TrackInfoResetRunnable(Radio247838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        // Prepared before the fields are set, so refreshTrackInfo must carry the values into the
        // dialog.
        owner.prepareTrackInfoDialog();

        // Update the track info values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
