/*
 * Sends a UrlInfoTask result for one AudioItem to its Audio452159 owner through showTrackInfo; on
 * an error it keeps the page body only for two error types.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoCallback implements UrlInfoTask.Callback {

    final Audio452159 owner;
    final AudioItem item;

    TrackInfoCallback(Audio452159 audio, AudioItem item) {
	owner = audio;
	this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
	owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String bodyHtml, int errorType) {
	// Other error types are ignored and leave lastBadHtml unchanged.
	if (errorType == -3 || errorType == -1) {
	    owner.lastBadHtml = bodyHtml;
	}
    }

}
