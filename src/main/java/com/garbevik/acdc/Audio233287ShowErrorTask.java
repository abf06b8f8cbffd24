/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233287ShowErrorTask implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio233287ShowErrorTask(Audio233287 owner) {
        this.owner = owner;
    }

    private final Audio233287 owner;
}
