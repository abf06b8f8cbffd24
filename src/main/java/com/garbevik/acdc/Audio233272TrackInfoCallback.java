package com.garbevik.acdc;

final class Audio233272TrackInfoCallback
implements RemoteTrackInfoTask.PlaylistCallback {
    final AudioItem item;
    final Audio233272 owner;

    Audio233272TrackInfoCallback(Audio233272 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackDetails) {
        this.owner.showTrackInfoDialog(this.item, trackDetails);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; every other code is
        // dropped without effect.
        switch (code) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = url;
            }
        }
    }
}
