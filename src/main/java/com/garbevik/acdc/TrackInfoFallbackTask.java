/*
 * Runnable that removes dialog 3, clears the pending task and item, and fills the activity's track
 * fields from the item's title and description alone. Artist, album, year and shoutcast are left
 * blank and scroll is reset before dialog 2 opens.
 */
package com.garbevik.acdc;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio233273 activity;
	final AudioItem item;
	
	TrackInfoFallbackTask(final Audio233273 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
