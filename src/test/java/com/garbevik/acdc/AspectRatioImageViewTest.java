/*
 * Checks how AspectRatioImageView sizes a 400x300 drawable, a 4:3 ratio, for each fitFlags value.
 * The flags are given through an attribute set, so they pass through the view's own attribute
 * reading. With fitParent the view is placed in an ancestor whose size, scaled by parentFractionX
 * and parentFractionY, caps the space. Each expected size is worked from the 4:3 ratio.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * The same fraction is used on both axes, and the drawable always reports 400x300.
	 */
	private static AspectRatioImageView view(String flags, String parent, String fraction) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitFlags, flags);
		if (parent != null) {
			attrs.addAttribute(R.attr.fitParent, parent)
					.addAttribute(R.attr.parentFractionX, fraction)
					.addAttribute(R.attr.parentFractionY, fraction);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(400);
		drawable.setIntrinsicHeight(300);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height, int mode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
	}

	@Test
	public void widthFlagDerivesTheHeightFromTheRatio() {
		AspectRatioImageView view = view("width", null, null);
		view.setPadding(10, 5, 10, 5);
		// The padding leaves 220 - 20 = 200 pixels of content width, giving 200 * 3 / 4 = 150
		// pixels of content height, plus 5 + 5 of padding, so the height is 160.
		measure(view, 220, 1000, MeasureSpec.EXACTLY);
		assertEquals(220, view.getMeasuredWidth());
		assertEquals(160, view.getMeasuredHeight());
	}

	@Test
	public void bothFlagsFitByTheTighterAxis() {
		AspectRatioImageView view = view("width|height", null, null);
		// At a width of 800 the height would be 600, which is more than 150, so height is the
		// tighter axis and the width becomes 150 * 4 / 3 = 200.
		measure(view, 800, 150, MeasureSpec.AT_MOST);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void aNamedAncestorCapsTheSpace() {
		AspectRatioImageView view = inAncestor("width|height");
		// 400 * 0.5 caps both axes at 200 pixels. A width of 200 needs a height of 150, which
		// fits, even though 1000 pixels are offered.
		measure(view, 1000, 1000, MeasureSpec.AT_MOST);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		// one axis alone: the capped axis keeps the ratio with the other
		view = inAncestor("width");
		measure(view, 1000, 1000, MeasureSpec.EXACTLY);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
		view = inAncestor("height");
		measure(view, 1000, 1000, MeasureSpec.EXACTLY);
		// With only the height capped at 200, the width is 200 * 4 / 3 = 266.67, which is rounded
		// to 267.
		assertEquals(267, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	/** A view in a 400x400 ancestor that it may fill to one half on each axis. */
	private static AspectRatioImageView inAncestor(String flags) {
		// The fitParent reference names the ancestor by the id set on it below.
		AspectRatioImageView view = view(flags, "@android:id/list", "0.5");
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.list);
		// The ancestor is never measured or laid out, so its 400x400 size comes only from these
		// layout params.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		ancestor.addView(view);
		return view;
	}
}
