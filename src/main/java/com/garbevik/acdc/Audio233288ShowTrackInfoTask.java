/*
 * Runnable that opens dialog 2 for an item with no fetched metadata. It removes dialog 3, clears
 * the owner's pending task and item, takes title and description from the item, leaves artist,
 * album, year and shoutcast empty, resets scroll to the top, marks track info as showing, and only
 * then calls showDialog(2).
 */
package com.garbevik.acdc;

final class Audio233288ShowTrackInfoTask implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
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

    Audio233288ShowTrackInfoTask(Audio233288 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audio233288 owner;
    private final AudioItem item;
}
