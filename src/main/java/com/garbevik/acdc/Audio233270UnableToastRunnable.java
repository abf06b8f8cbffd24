package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233270UnableToastRunnable implements Runnable {
    final Audio233270 this$0;

    Audio233270UnableToastRunnable(Audio233270 paramAudio233270) {
        this.this$0 = paramAudio233270;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
