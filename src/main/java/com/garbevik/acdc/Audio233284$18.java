package com.garbevik.acdc;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * shoutcast are always blank.
 */
final class Audio233284$18 implements Runnable
{
	private final Audio233284 owner;
	private final AudioItem item;

	Audio233284$18(Audio233284 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	public final void run()
	{
		// dismiss the progress dialog
		owner.removeDialog(3);
		
		// clear out the current track info in preparation for displaying the
		// new track info
		Audio233284.clearTrackInfo(this.owner);
		Audio233284.prepareTrackInfoDialog(this.owner);
		
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		Audio233284.populateTrackInfo(this.owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
