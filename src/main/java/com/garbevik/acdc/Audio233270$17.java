package com.garbevik.acdc;

final class Audio233270$17 implements TrackCallback {
    final Audio233270 this$0;
    final AudioItem val$item;

    Audio233270$17(Audio233270 paramAudio233270, AudioItem audioitem) {
        this.this$0 = paramAudio233270;
        this.val$item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override 
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio233270.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null trackinfo still opens the info dialog, with performer, label and release date as
        // empty strings rather than null.
        if (trackinfo != null) {
            this.this$0.infoPerformer = trackinfo.performer;
            this.this$0.infoRecordLabel = trackinfo.recordLabel;
            this.this$0.infoReleaseDate = trackinfo.releaseDate;
        } else {
            this.this$0.infoPerformer = "";
            this.this$0.infoRecordLabel = "";
            this.this$0.infoReleaseDate = "";
        }
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio233270.access$4900(this.this$0);
        // Set before showDialog(2).
        this.this$0.trackInfoRequested = true;
        Audio233270.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
