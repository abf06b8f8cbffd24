package com.garbevik.acdc;

/**
 * Receives the results of a track lookup for an audio item.
 */
final class Audio233283TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    /**
     * Item this lookup was started for; it is handed back with the result.
     */
    final AudioItem val$a;
    final Audio233283 this$0;

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only message codes -3 and -1 keep the url; other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = url;
                break;
        }
    }

    Audio233283TrackInfoCallback(Audio233283 audio233283, AudioItem audioitem) {
        this$0 = audio233283;
        val$a = audioitem;
    }
}
