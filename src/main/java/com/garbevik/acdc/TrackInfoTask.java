package com.garbevik.acdc;

import android.os.AsyncTask;

/**
 * The base of the track info lookups that the screens hold while the lookup runs. The parameters
 * are plain objects, so a screen may call execute through this type: a stream url or file path as
 * a String, an asset as an AssetFileDescriptor.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
