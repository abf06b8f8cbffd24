/*
 * Runnable that opens dialog 2 for an Audio233274's AudioItem without fetched details. It first
 * closes dialog 3 and clears trackInfoTask and gettingTrackInfoItem.
 */
package com.garbevik.acdc;

final class Audio233274ShowEmptyInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audio233274 activity;

	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Only the title and description come from the item; the other text fields are empty
		// strings, not null, and the scroll offset is 0.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio233274ShowEmptyInfoRunnable(Audio233274 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
