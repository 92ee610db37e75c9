/*
 * Hands a UrlInfoTask result for one audio item to the activity for display; on error codes -3 or
 * -1 the activity keeps the returned text in lastBadHtml, and other errors are ignored.
 */
package com.norlavan.chinesemusicinstrumental;

final class Radio247832FetchCallback implements UrlInfoTask.Callback {
	final Radio247832 radio;
	final AudioItem item;

	Radio247832FetchCallback(Radio247832 activity, AudioItem audioitem) {
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(ListenerStats liststats) {
		radio.showTrackInfo(item, liststats);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
