package com.garbevik.acdc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and references from a theme, for tinting the music controls.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * @return the resource id the theme attribute refers to, or 0 when the theme does not set it
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * @return the context with the theme style themeResId laid over its own theme
	 */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * @return the theme's primary text colour
	 */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * @return the theme's secondary text colour, which marks a control that is off, or fallback
	 *         when the theme has none
	 */
	public static int getInactiveColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * @return the colour the theme attribute holds, or 0 when the theme does not set it
	 */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
