package com.garbevik.acdc;

final class Audio233274TrackCallback extends Object
	implements TrackCallback
{

	final AudioItem item;
	final Audio233274 activity;

	/**
	 * Closes dialog 3 and fills the track fields before showDialog(2). A null
	 * result leaves artist, album and year empty instead of null. Shoutcast is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			Object obj = "";
			activity.trackInfoArtist = ((String) (obj));
			activity.trackInfoAlbum = ((String) (obj));
			activity.trackInfoYear = ((String) (obj));
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}

	Audio233274TrackCallback(Audio233274 audio233274, AudioItem audioitem)
	{
		activity = audio233274;
		item = audioitem;
	}
}
