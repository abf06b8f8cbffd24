package com.garbevik.acdc;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ads: it shows no ad and leaves the screen's ad area empty. It only
 * lets the screens run.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
