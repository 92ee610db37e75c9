/*
 * Handles UrlInfoTask results for one AudioItem: stats go to radio.showTrackInfo, and error codes
 * -1 or -3 record the reported string in lastBadUrl.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247840FetchCallback implements UrlInfoTask.Callback
 {
    final Radio247840 radio;
    final AudioItem item;

    Radio247840FetchCallback(Radio247840 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats)
    {
        radio.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadUrl = s;
    }
}
