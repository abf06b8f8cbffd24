/*
 * Fills the owner's shared track-info fields from the item alone, with artist, album, year and
 * shoutcast blank, clears the lookup task and item, and opens dialog 2 after removing dialog 3.
 */
package com.garbevik.acdc;

final class Audio233281ShowEmptyInfoRunnable implements Runnable {
    final Audio233281 owner;
    final AudioItem item;

    Audio233281ShowEmptyInfoRunnable(Audio233281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll resets to 0 for the new content.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
