/*
 * Opens dialog 2 for the item with only title and description filled, after removing dialog 3 and
 * clearing infoTask and pendingTrackItem on the owner.
 */
package com.garbevik.acdc;

final class Audio233282ShowEmptyInfoRunnable implements Runnable {
    final Audio233282 owner;
    final AudioItem item;

    Audio233282ShowEmptyInfoRunnable(Audio233282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll offset resets to 0 so an earlier item's position is not kept.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
