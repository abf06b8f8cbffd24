/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast as empty strings rather than null.
 */
package com.garbevik.acdc;

final class Audio233285ShowEmptyInfoRunnable implements Runnable
{
	private final Audio233285 owner;
	private final AudioItem item;

	Audio233285ShowEmptyInfoRunnable(Audio233285 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	public final void run()
	{
		// dismiss the progress dialog
		owner.removeDialog(3);
		
		// the lookup is finished
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		// Reset to 0 so the dialog does not keep an earlier scroll offset.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
