/*
 * Closes out a track-info request with no extra data: dialog 3 is removed, the owner's pending
 * task and item are cleared, the shared trackInfo fields are filled and dialog 2 opens.
 */
package com.garbevik.acdc;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio233280ShowEmptyInfoRunnable implements Runnable {
	
    final Audio233280 owner;
    final AudioItem item;
    
    Audio233280ShowEmptyInfoRunnable(Audio233280 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;        
    }

	@Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTrackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 so an earlier item's scroll offset is not reused.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
