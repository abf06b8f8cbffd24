/*
 * Closes dialog 3 and reports a failed track-info lookup in a toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233277UnableToastRunnable
          implements Runnable
{

    final Audio233277 owner;

    Audio233277UnableToastRunnable(Audio233277 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, and the owner acts as the Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
