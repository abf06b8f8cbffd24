/*
 * TrackCallback that removes dialog 3 and clears trackInfoTask, then fills the activity's track
 * fields. Artist, album and year come from trackInfo, or empty strings when it is null; title and
 * description come from the item, shoutcast stays blank and scroll is reset. It then clears
 * trackInfoItem, sets showingTrackInfo and opens dialog 2.
 */
package com.garbevik.acdc;

final class TrackInfoLoadedCallback implements TrackCallback
{
	final Audio233273 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio233273 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
