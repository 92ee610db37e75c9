/*
 * Fills the radio's track-info fields when track info arrives, then shows the dialog. The title
 * and description always come from the audio item. Artist, album and year come from the track
 * info, or become empty strings when it is null, and shoutcast is always cleared.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Radio247836 radio;
	final AudioItem item;
	
	TrackInfoDialogListener(Radio247836 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio247836.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist =  "";
			radio.trackInfoAlbum =  "";
			radio.trackInfoYear =  "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio247836.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio247836.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
