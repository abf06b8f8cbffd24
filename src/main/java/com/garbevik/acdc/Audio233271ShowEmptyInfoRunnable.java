/*
 * Runnable that opens dialog 2 for an AudioItem without fetched details. It closes dialog 3,
 * clears trackInfoTask and gettingTrackInfoItem, and copies only the title and description into
 * the owner.
 */
package com.garbevik.acdc;

final class Audio233271ShowEmptyInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio233271 owner;

    Audio233271ShowEmptyInfoRunnable(Audio233271 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast become empty strings rather than null, and the scroll
        // offset goes back to 0.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
