/*
 * Passes listener stats fetched for a track to the owning Radio247837 for display, and on two
 * error codes keeps the returned HTML on the radio.
 */
package com.norlavan.chinesemusicinstrumental;

/**
 * Receives the result of fetching listener stats for a track.
 */
final class TrackFetchCallback implements UrlInfoTask.Callback {
    final Radio247837 radio;
    final AudioItem item;

    TrackFetchCallback(Radio247837 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onResult(ListenerStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other error is dropped and
        // nothing is shown.
        if(errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
