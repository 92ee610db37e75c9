/*
 * Callback for a UrlInfoTask. On a result it passes the item and listener stats to the radio for
 * display. On error codes -1 or -3 it keeps the returned HTML body on the radio and ignores any
 * other code.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoCallback implements UrlInfoTask.Callback
{
	final Radio247836 radio;
	final AudioItem item;
	
	TrackInfoCallback(Radio247836 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(final String bodyHTML, final int err)
	{
		switch (err)
		{
			case -3:
			case -1:
				radio.lastBadHtml = bodyHTML;
				break;
		}
	}

}
