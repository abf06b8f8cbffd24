package com.garbevik.acdc;

final class Audio233277TrackCallback implements TrackCallback {

    final Audio233277 owner;
          final AudioItem item;

          Audio233277TrackCallback(Audio233277 audio, AudioItem audioitem)
          {
              owner = audio;
              item = audioitem;
          }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
     * year. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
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
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
