/*
 * Fills the owner's track-info fields from a lookup result and the stored item, then opens dialog
 * 2. A null result gives empty artist, album and year.
 */
package com.garbevik.acdc;

final class Audio233284TrackCallback implements TrackCallback
{
	private final Audio233284 owner;
	private final AudioItem item;

	Audio233284TrackCallback(Audio233284 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		// the lookup is finished
		owner.mTrackInfoTask = null;
		
		owner.mTrackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			owner.mTrackInfoArtist = trackInfo.artist;
			owner.mTrackInfoAlbum = trackInfo.album;
			owner.mTrackInfoYear = trackInfo.year;
		}
		else
		{
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}

		// The shoutcast field is blanked on every result, so no earlier value stays shown.
		owner.mTrackInfoShoutcast = "";
		
		owner.mTrackInfoDescription = this.item.description;

		owner.mTrackInfoScrollY = 0;
		
		owner.mShowingTrackInfo = true;
		owner.mGettingTrackInfo = null;
		owner.showDialog(2);
	}
}
