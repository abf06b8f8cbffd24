package com.garbevik.acdc;

/**
 * Attribute arrays of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class Attrs {

	public static final class Styleable {
		/** fit flags, ancestor id, width ratio, height ratio: the indexes AspectRatioImageView reads */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
