/*
 * Runnable that opens dialog 2 for an AudioItem without fetched details. It closes dialog 3,
 * clears pendingTask and pendingItem, and copies only the item's title and description.
 */
package com.garbevik.acdc;

final class Audio233272ShowEmptyInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio233272 owner;

    Audio233272ShowEmptyInfoRunnable(Audio233272 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        // Artist, album, year and shoutcast become empty strings rather than null, and scrollY
        // returns to 0.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.scrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
