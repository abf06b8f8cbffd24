package com.garbevik.acdc;

/**
 * Track-info callback for one item. Error codes -3 and -1 store the url in lastBadHtml; any
 * other code is ignored.
 */
final class Audio233279TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {

    final Audio233279 owner;
          final AudioItem item;

          Audio233279TrackInfoCallback(Audio233279 audio, AudioItem item)
          {
              owner = audio;
              this.item = item;
          }

    @Override
    public final void onError(String url, int code)
    {
        switch(code)
        {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2)
    {
        owner.showTrackInfo(item, trackInfo2);
    }
}
