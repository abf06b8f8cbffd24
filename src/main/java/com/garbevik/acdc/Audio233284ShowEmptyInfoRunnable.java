/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast as empty strings rather than null.
 */
package com.garbevik.acdc;

final class Audio233284ShowEmptyInfoRunnable implements Runnable
{
	private final Audio233284 owner;
	private final AudioItem item;

	Audio233284ShowEmptyInfoRunnable(Audio233284 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	public final void run()
	{
		// dismiss the progress dialog
		owner.removeDialog(3);
		
		// the lookup is finished
		owner.mTrackInfoTask = null;
		owner.mGettingTrackInfo = null;
		
		owner.mTrackInfoTitle = this.item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = this.item.description;
		
		// Reset to 0 so the dialog does not keep an earlier scroll offset.
		owner.mTrackInfoScrollY = 0;

		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}
