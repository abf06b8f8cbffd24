package com.garbevik.acdc;

import android.content.Context;

/**
 * The app's name, which the share text names when a track gives nothing to share. The screens
 * keep the int from getAppNameResId and later turn it into the text with getLabel.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/**
	 * @return the string resource id of the app's label, 0 if the label is no resource
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * @return the text of resource id, or the app's label when id is 0
	 */
	public static String getLabel(Context context, int id) {
		if (id != 0) {
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
