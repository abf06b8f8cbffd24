package com.garbevik.acdc;

final class Audio233271TrackInfoCallback
implements RemoteTrackInfoTask.PlaylistCallback {
    final AudioItem val$item;
    final Audio233271 this$0;

    Audio233271TrackInfoCallback(Audio233271 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackDetails) {
        this.this$0.showTrackInfo(this.val$item, trackDetails);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; every other code is
        // dropped without effect.
        switch (code) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = url;
            }
        }
    }
}
