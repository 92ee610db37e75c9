/*
 * A Runnable that shows the radio's track-info dialog for an audio item. It uses only the item's
 * title and description, and blanks the artist, album, year and shoutcast fields before refreshing
 * the views.
 */
package com.norlavan.chinesemusicinstrumental;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio247836 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio247836 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio247836.resetTrackInfo(radio);
		Radio247836.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist =  "";
		radio.trackInfoAlbum =  "";
		radio.trackInfoYear =  "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio247836.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
