package com.garbevik.acdc;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained.
 */
final class Audio233283UnableToastRunnable implements Runnable {
    final Audio233283 owner;

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast, so it does not stay open after the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio233283UnableToastRunnable(Audio233283 owner) {
        this.owner = owner;
    }
}
