package com.draderen.theweekndofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 
 * This implementation maintains the image drawable's aspect ratio while making a best-effort to
 * fill the available space of the layout parent, specified by parentViewId (reserving any padding
 * from the image view's padding). The resulting image will have a calculated width and/or height
 * using the image drawable's aspect ratio.
 * 
 */
public class AspectRatioImageView extends ImageView {
    /**
     * These attribute values are fixed at construction; a different layout setting needs a new
     * view.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is a flag set: bit 1 matches the width, bit 2 matches the height.
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no ancestor is consulted, and the size comes from the measure specs alone.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        // Both ratios default to 1. If both are exactly 1, the ancestor search is skipped even
        // when parentViewId is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Get the padding of the border.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Initialize parent dimensions based on the available space.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        // Both limits start as the spec size minus padding. For example, a 300-pixel width spec
        // with 10 pixels of padding on each side gives 280.
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // If a parent view ID was found
        if (parentViewId != -1) {
            // and one or both of the two ratios differs from 1...
            if ((widthRatio != 1f) || (heightRatio != 1f)) {
                // find the parent view.
                for (View parentView = (View) getParent(); parentView != null;
                                                        parentView = (View) parentView.getParent())
                {
                    // Only the nearest ancestor with this id is used. The loop stops there even
                    // when its LayoutParams are null.
                    if (parentView.getId() == parentViewId) {
                        // Found the parent. Initialize calculated parent dimensions to zero.
                        double calcParentWidth = 0.0;
                        double calcParentHeight = 0.0;
                        // If the parent view has LayoutParams...
                        ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                        // A width or height above 0 is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured size, which can be zero
                        // before the ancestor has been measured.
                        if (layoutParams != null) {
                            // determine the default width and height from the parent view via
                            // LayoutParams.
                            // Note that we want to use a view's fixed dimension if it IS fixed,
                            // but a .getMeasured???? if it is NOT fixed.
                            if (layoutParams.width > 0) {
                                // Example: a fixed width of 400, widthRatio 0.5 and paddingX 20
                                // give 0.5*400-20 = 180.
                                calcParentWidth = (widthRatio * layoutParams.width) - paddingX;
                            } else {
                                // Width is not fixed but measured.
                                calcParentWidth = (widthRatio * parentView.getMeasuredWidth())
                                    - paddingX;
                            }
                            if (layoutParams.height > 0) {
                                calcParentHeight = (heightRatio * layoutParams.height) - paddingY;
                            } else {
                                // Height is not fixed but measured.
                                calcParentHeight = (heightRatio * parentView.getMeasuredHeight())
                                    - paddingY;
                            }
                            // Set new parent dimensions, but only if the calculated dimensions
                            // are positive and less than the available parent view space.
                            if ((calcParentWidth > 0) && (parentWidth > calcParentWidth)) {
                                parentWidth = calcParentWidth;
                            }
                            if ((calcParentHeight > 0) && (parentHeight > calcParentHeight)) {
                                parentHeight = calcParentHeight;
                            }
                        }
                        break;
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, one uniform scale fits the drawable inside both limits, and
            // both specs become EXACTLY.
            if (matchWidth && matchHeight) {
                // calculate by width and/or height
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Example: a 200x100 drawable in a 300x300 space with no padding gives scaledX
                    // 1.5 and scaledY 3. The minimum, 1.5, yields 300x150.
                    double scaledX = Math.abs(parentWidth / intrinsicWidth);
                    double scaledY = Math.abs(parentHeight / intrinsicHeight);
                    double scaledUniformly = Math.min(scaledX, scaledY); // scale down
                    // Adding 0.5 before the int cast rounds half up for non-negative values.
                    // Padding is added back so the drawable keeps the computed size inside it.
                    int w = (int) (0.5 + (scaledUniformly * intrinsicWidth)) + paddingX; // round
                    int h = (int) (0.5 + (scaledUniformly * intrinsicHeight)) + paddingY; // round
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size reports -1 and is measured like a plain
                    // ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                // calculate height from width
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Only the height is forced; the width keeps the incoming spec. Example:
                    // parentWidth 300 and a 200x100 drawable give a height of 150 plus paddingY.
                    int h = (int) (0.5 + ((parentWidth * drawable.getIntrinsicHeight())
                        / intrinsicWidth)) + paddingY;
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                // calculate width from height
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Example: parentHeight 300 and a 200x100 drawable give a width of 600 plus
                    // paddingX. It is forced with EXACTLY even when that exceeds the width spec.
                    int w = (int) (0.5 + ((parentHeight * drawable.getIntrinsicWidth())
                        / intrinsicHeight)) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, this behaves like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
