package com.garbevik.acdc;

final class Audio233270$18 implements Runnable {
    final Audio233270 this$0;
    final AudioItem val$item;

    Audio233270$18(Audio233270 paramAudio233270, AudioItem audioitem) {
        this.this$0 = paramAudio233270;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio233270.access$5100(this.this$0);
        Audio233270.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoPerformer = "";
        this.this$0.infoRecordLabel = "";
        this.this$0.infoReleaseDate = "";
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio233270.access$4900(this.this$0);
        this.this$0.trackInfoRequested = true;
        this.this$0.showDialog(2);
    }
}
