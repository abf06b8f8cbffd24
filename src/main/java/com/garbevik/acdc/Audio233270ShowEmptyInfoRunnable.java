/*
 * Opens Audio233270's dialog 2 for an item that has no fetched details. It closes dialog 3, clears
 * the pending task and item, keeps the item's title and description, and blanks artist, album,
 * year and shoutcast.
 */
package com.garbevik.acdc;

final class Audio233270ShowEmptyInfoRunnable implements Runnable {
    final Audio233270 owner;
    final AudioItem item;

    Audio233270ShowEmptyInfoRunnable(Audio233270 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing both trackInfoTask and pendingItem matches what Audio233270TrackCallback does
        // after a lookup.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each new item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
