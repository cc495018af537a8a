/*
 * Sizes an image view from its drawable's intrinsic aspect ratio during measurement. Attributes
 * read once at construction decide which side drives the size: the width, the height, or both. An
 * optional ancestor id with ratios can cap the space available. onMeasure first works out the
 * largest content width and height, then swaps one or both measure specs for EXACTLY specs that
 * keep the drawable's proportions, and finally hands them to ImageView's own measurement.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView with a calculated height based on a aspect ratio and given width or a calculated
 * width based on a aspect ratio and  given height.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set when bit 1 of the driver attribute is on; bit 2 sets heightDriven, so a driver value of
     * 3 sets both and 0 sets neither.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the measured size;
     * -1 means no ancestor is used.
     */
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_driver, 0) & 1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_driver, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // All five values are read before recycling, because the TypedArray must not be used after
        // recycle.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureType = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureType = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        //Set maxWidth/maxHeight according to the actual width/height
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // The ancestor lookup runs only when an id is given and at least one ratio differs from 1;
        // with both ratios at 1 the spec sizes alone set the limits.
        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
                View parent = ((View)getParent());
	        	// Walks up from the direct parent until a view with the wanted id is found;
	        	// reaching a parent that is not a View ends the walk with null and leaves the
	        	// limits unchanged.
	        	while (parent != null && parent.getId() != parentViewId) {
	        		parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}
				 
				if (parent != null) {
					ViewGroup.LayoutParams pLayoutParams = parent.getLayoutParams();
					if (pLayoutParams != null) {
						// A positive layout width is preferred over the measured width, since
						// MATCH_PARENT and WRAP_CONTENT are negative; e.g. a measured width of
						// 1000, widthRatio 0.5 and 20 px padding give 480, which replaces a
						// spec-derived 580.
						double pWidth = (pLayoutParams.width > 0 ? pLayoutParams.width : parent.getMeasuredWidth()) * widthRatio - hPadding; 
						double pHeight = (pLayoutParams.height > 0 ? pLayoutParams.height : parent.getMeasuredHeight()) * heightRatio - vPadding;

						// Only a positive, smaller result narrows the limit, so the ancestor can
						// never enlarge the space given by the spec.
						if (pWidth > 0 && maxWidth > pWidth) {
							maxWidth = pWidth;
						}
						if (pHeight > 0 && maxHeight > pHeight) {
							maxHeight = pHeight;
						}
					}					
				}
        }
     
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both drivers the drawable is scaled by the smaller fit factor so it fits inside
            // both limits; e.g. limits 300x400 and a 100x50 drawable give factors 3 and 8, so the
            // result is 300x150 plus padding.
            if (widthDriven && heightDriven) {
                double intrWidth = drawable.getIntrinsicWidth();
                double intrHeight = drawable.getIntrinsicHeight();

                // If either intrinsic size is not positive, the specs are left as given and
                // ImageView measures normally.
                if  (intrWidth > 0 && intrHeight > 0) {
                    double wf = Math.abs(maxWidth / intrWidth);
                    double hf = Math.abs(maxHeight / intrHeight);

                    double factor = Math.min(wf, hf);
                    // Adding .5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the limits exclude it.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(intrWidth * factor + .5) + hPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(intrHeight * factor + .5) + vPadding, MeasureSpec.EXACTLY);
                }
            } else {
                if (widthDriven) {
                    double intrWidth = drawable.getIntrinsicWidth();
                    if  (intrWidth > 0) {
                        double intrHeight = drawable.getIntrinsicHeight();
                        // The height follows the width limit and the drawable's ratio, e.g. a 200
                        // px limit and a 400x300 drawable give 150 plus padding, while the width
                        // spec passes through unchanged.
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(maxWidth * intrHeight / intrWidth + .5) + vPadding, MeasureSpec.EXACTLY);
                    }
                } else if (heightDriven) {
                    double intrHeight = drawable.getIntrinsicHeight();
                    if  (intrHeight > 0) {
                        double intrWidth = drawable.getIntrinsicWidth();
                        // Mirror of the width case: the width is derived from the height limit and
                        // the drawable's ratio, and the height spec is kept.
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(maxHeight * intrWidth / intrHeight + .5) + hPadding, MeasureSpec.EXACTLY);
                    }
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
