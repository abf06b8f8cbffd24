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
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			Object empty = "";
			activity.trackInfoArtist = ((String) (empty));
			activity.trackInfoAlbum = ((String) (empty));
			activity.trackInfoYear = ((String) (empty));
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}

	Audio233274TrackCallback(Audio233274 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
