/*
 * Sizes an ImageView so its drawable fills the space it is given while keeping the drawable's
 * proportions. The constructor reads fit flags, an ancestor id and two scale ratios from styled
 * attributes. onMeasure first narrows the space by walking up to the ancestor with that id and
 * scaling its size by the ratios. It then turns the drawable's intrinsic size into exact width and
 * height specs. It falls back to ImageView's normal measuring when there is no drawable, no fit
 * flag is set, or a needed intrinsic dimension is not positive.
 */
package com.garbevik.acdc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that fits a Drawable within the ImageView's bounds, while
 * maintaining the Drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * -1 means no ancestor caps the size.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width to allow. When both ratios are 1.0, the ancestor lookup is
	 * skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context c, AttributeSet as) {
		this(c, as, 0);
	}

	public AspectRatioImageView(Context c, AttributeSet as, int defStyle) {
		super(c, as, defStyle);
		TypedArray a = c.obtainStyledAttributes(as, 
				Attrs.Styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds the fit flags: bit 1 fits to width, bit 2 fits to height
		this.useWidthRatio = 1 == (a.getInt(0, 0) 
				& 1);
		this.useHeightRatio = 2 == (a.getInt(0, 0) 
				& 2);
		this.parentId = a.getResourceId(1, -1);
		this.widthRatio = a.getFloat(2, 1.0f);
		this.heightRatio = a.getFloat(3, 1.0f);
		// Recycling must come after the last read, because the array goes back to a shared pool.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = this.getPaddingLeft()+this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop()+this.getPaddingBottom();
		// Both bests start as the content area inside the padding, and the ancestor can only
		// shrink them.
		double bestWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingWidth;
		double bestHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingHeight;

		// Pick parent bounds to model inscribed rectangle
		if (-1 != this.parentId && (1.0 != this.widthRatio || 1.0 != this.heightRatio)) {
			// The topmost view's parent is not a View, so stop climbing there
			ViewParent parent = getParent();
			View parentView = (parent instanceof View) ? (View) parent : null;
			while (null != parentView) {
				if (parentView.getId() == this.parentId) {
					double parentWidth = -1;
					double parentHeight = -1;
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (null != lp) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead. For example, lp.width 600 with widthRatio 0.5 and padding 20
						// gives 280.
						if (lp.width>0) {
							parentWidth = lp.width*this.widthRatio-paddingWidth;
						}
						else {
							parentWidth = parentView.getMeasuredWidth()*this.widthRatio - paddingWidth;
						}
						if (lp.height>0) {
							parentHeight = lp.height*this.heightRatio-paddingHeight;
						}
						else {
							parentHeight = parentView.getMeasuredHeight()*this.heightRatio - paddingHeight;
						}
						
						// Non-positive results, such as an ancestor not yet measured, are ignored.
						// A cap only applies when it is smaller.
						if (0 < parentHeight && bestHeight > parentHeight) {
							bestHeight = parentHeight;
						}
						if (0 < parentWidth && bestWidth > parentWidth) {
							bestWidth = parentWidth;
						}
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}
				parent = parentView.getParent();
				parentView = (parent instanceof View) ? (View) parent : null;
			}
		}

		Drawable d = this.getDrawable();
		if (null != d) {
			if (useWidthRatio && useHeightRatio) {
				double ratioW = d.getIntrinsicWidth();
				double ratioH = d.getIntrinsicHeight();
				if (0 < ratioW && 0 < ratioH) {
					// With both flags set, the smaller scale wins so the drawable fits both ways.
					// For example, 300x300 available for a 400x200 drawable gives scales 0.75 and
					// 1.5, so the result is 300x150 plus padding.
					double widthScale = Math.abs(bestWidth/ratioW);
					double heightScale = Math.abs(bestHeight/ratioH);
					double scale = Math.min(widthScale, heightScale);
					double width = scale*ratioW;
					double height = scale*ratioH;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (width+0.5)+paddingWidth, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int) (height+0.5)+paddingHeight, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (useWidthRatio) {
				double ratioW = d.getIntrinsicWidth();
				double ratioH = d.getIntrinsicHeight();
				// The width spec passes through unless an ancestor caps it, and the height follows
				// the ratio. For example, 200 px on a 400x300 drawable gives 150 px plus padding.
				if (0 < ratioW) {
					super.onMeasure(bestWidth < widthSpecSize-paddingWidth
							? MeasureSpec.makeMeasureSpec((int) (bestWidth+0.5)+paddingWidth, MeasureSpec.EXACTLY)
							: widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) ((bestWidth*ratioH)/ratioW + 0.5)+paddingHeight, 
							MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (useHeightRatio) {
				double ratioW = d.getIntrinsicWidth();
				double ratioH = d.getIntrinsicHeight();
				if (0 < ratioH) {
					// This mirrors the width case: the height spec passes through unless capped,
					// and the width follows the ratio. For example, 150 px on a 400x300 drawable
					// gives 200 px plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) ((bestHeight*ratioW)/ratioH + 0.5)+paddingWidth, 
							MeasureSpec.EXACTLY), bestHeight < heightSpecSize-paddingHeight
							? MeasureSpec.makeMeasureSpec((int) (bestHeight+0.5)+paddingHeight, MeasureSpec.EXACTLY)
							: heightMeasureSpec);
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
