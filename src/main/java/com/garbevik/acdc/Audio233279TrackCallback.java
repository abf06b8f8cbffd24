package com.garbevik.acdc;

final class Audio233279TrackCallback implements TrackCallback {

    final Audio233279 owner;
          final AudioItem item;

          Audio233279TrackCallback(Audio233279 audio, AudioItem item)
          {
              owner = audio;
              this.item = item;
          }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
     * year. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
