/*
 * Removes dialog 3, then shows a long toast with the unable-to-get-track-info message, using the
 * owner as Context.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233281UnableToastRunnable implements Runnable {
    final Audio233281 owner;

    Audio233281UnableToastRunnable(Audio233281 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
