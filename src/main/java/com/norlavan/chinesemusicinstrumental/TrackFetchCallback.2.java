package com.norlavan.chinesemusicinstrumental;

/**
 * A callback for looking up information about a track.
 */
final class TrackFetchCallback implements UrlInfoTask.Callback
{
    final Radio247838 owner;

    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The controlling object.
     * @param item The item of interest.
     */
    TrackFetchCallback(Radio247838 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * @see com.norlavan.chinesemusicinstrumental.UrlInfoTask.Callback#onLoaded(com.norlavan.chinesemusicinstrumental.ListenerStats)
     */
    @Override
    public final void onLoaded(ListenerStats result)
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * @see com.norlavan.chinesemusicinstrumental.UrlInfoTask.Callback#onError(java.lang.String, int)
     */
    @Override
    public final void onError(String data, int error)
    {
        // Keep the returned data for error codes -3 and -1.
        if ((error == -3) || (error == -1))
        {
            owner.lastBadHtml = data;
        }
    }
}
