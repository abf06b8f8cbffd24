/*
 * Fills the owner's track-info fields from a lookup result and the stored item, then opens dialog
 * 2. A null result gives empty artist, album and year.
 */
package com.garbevik.acdc;

final class Audio233285TrackCallback implements TrackCallback
{
	private final Audio233285 owner;
	private final AudioItem item;

	Audio233285TrackCallback(Audio233285 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		// the lookup is finished
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is blanked on every result, so no earlier value stays shown.
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = this.item.description;

		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
