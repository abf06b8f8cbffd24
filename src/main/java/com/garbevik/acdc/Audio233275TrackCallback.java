package com.garbevik.acdc;

final class Audio233275TrackCallback extends Object
	implements TrackCallback
{

	final AudioItem item;
	final Audio233275 activity;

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
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}

	Audio233275TrackCallback(Audio233275 audio233275, AudioItem audioitem)
	{
		activity = audio233275;
		item = audioitem;
	}
}
