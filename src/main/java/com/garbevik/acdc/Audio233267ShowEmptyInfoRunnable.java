/*
 * Opens Audio233267's dialog 2 for an item that has no fetched details. It closes dialog 3, drops
 * the pending task and item, keeps only the title and description, and blanks the other fields.
 */
package com.garbevik.acdc;

final class Audio233267ShowEmptyInfoRunnable
	implements Runnable {
    Audio233267ShowEmptyInfoRunnable(Audio233267 audio, AudioItem item) {
    	owner = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both pending references are cleared here, as the track callback also does.
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    final Audio233267 owner;
    final AudioItem item;
}
