/*
 * TrackCallback for one AudioItem of an Audio233271. On a result, it closes dialog 3, drops
 * trackInfoTask and gettingTrackInfoItem, fills the owner's track fields and opens dialog 2.
 */
package com.garbevik.acdc;

final class Audio233271TrackCallback
implements TrackCallback {
    final AudioItem item;
    final Audio233271 owner;

    Audio233271TrackCallback(Audio233271 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year left as empty strings.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, the description always comes from the item, and the scroll
        // offset is reset to 0.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfoItem = null;
        this.owner.showDialog(2);
    }

}
