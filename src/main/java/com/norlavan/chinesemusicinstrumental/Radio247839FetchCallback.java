/*
 * Relays a UrlInfoTask outcome for one AudioItem back to the Radio247839 it was built with.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247839FetchCallback implements UrlInfoTask.Callback {
    final Radio247839 radio;
    final AudioItem item;
    Radio247839FetchCallback(Radio247839 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String badUrl, int stats) {
        // Only error codes -3 and -1 store the URL in lastBadUrl; any other code leaves the
        // previously stored URL unchanged.
        if ((stats == -3) || (stats == -1)) {
            radio.lastBadUrl = badUrl;
        }
    }
}
