/*
 * Removes the owner's dialog 3, then toasts that track info could not be obtained.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233279UnableToastRunnable
          implements Runnable
{

    final Audio233279 owner;

    Audio233279UnableToastRunnable(Audio233279 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
