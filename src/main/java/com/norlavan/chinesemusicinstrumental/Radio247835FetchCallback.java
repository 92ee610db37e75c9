/*
 * Callback for a UrlInfoTask fetch that passes a result, together with the item it was created
 * for, to radio.showTrackInfo.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247835FetchCallback implements UrlInfoTask.Callback {
    final Radio247835 radio;
    final AudioItem item;

    Radio247835FetchCallback(final Radio247835 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats stationStats) {
        radio.showTrackInfo(this.item, stationStats);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 store the returned HTML on the radio; any other error code is
        // ignored.
        if (n == -3 || n == -1) {
            radio.lastBadHtml = lastBadHtml;
        }
    }
}
