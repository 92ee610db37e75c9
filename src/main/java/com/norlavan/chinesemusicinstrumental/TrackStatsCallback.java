/*
 * Passes the result of a UrlInfoTask for one AudioItem to Radio247834: listener stats go to
 * showTrackInfo, and some error codes store the failing url in lastBadHtml.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackStatsCallback
		implements UrlInfoTask.Callback {

	final Radio247834 radio;
	final AudioItem item;

	TrackStatsCallback(Radio247834 radio, AudioItem item) {

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {

		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String url, int errorCode) {

		// only these two error codes record the failing source
		if (errorCode == -3 ||
					errorCode == -1) {
			radio.lastBadHtml = url;
		}
	}
}
