package com.garbevik.acdc;

import android.widget.Toast;

/**
 * A runnable which shows an unavailable message
 */
final class Audio233286UnableToastRunnable implements Runnable {
    final Audio233286 activity;

    Audio233286UnableToastRunnable(Audio233286 activity) {
        this.activity = activity;
    }

    /**
     * Tells user track info is unavailable
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
