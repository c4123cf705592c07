/*
 * Checks how AspectRatioImageView sizes itself for each aspectMatch setting. Every case builds the
 * view from an attribute set, gives it a 200x100 drawable and measures it against an exact 300
 * width and an at-most 300 height. The expected sizes follow from that 2:1 drawable. The last case
 * also gives the view a parent and a widthRatio, so the width limit comes from the parent instead
 * of the spec.
 */
package com.draderen.theweekndofflinealbums;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** A view made with the attrs given, showing a 200x100 drawable, measured in 300x300. */
    private static AspectRatioImageView measured(String match, String widthRatio, FrameLayout parent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMatch, match);
        if (parent != null) {
            attrs.addAttribute(R.attr.parentViewId, "@id/album").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The view joins the parent before measure, so a parentViewId lookup can reach a parent of
        // id album.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void widthFlagSetsTheHeightFromTheWidth() {
        AspectRatioImageView view = measured("width", null, null);
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide times the drawable's 100 / 200 gives 150.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagSetsTheWidthFromTheHeight() {
        // The height limit of 300 times 200 / 100 gives 600, even though the width spec is exactly
        // 300.
        assertEquals(600, measured("height", null, null).getMeasuredWidth());
    }

    @Test
    public void bothFlagsFitTheDrawableInsideBothLimits() {
        AspectRatioImageView view = measured("width|height", null, null);
        // Width 300 with height 150 fits under both limits; a height of 300 would need width 600,
        // over the 300 limit.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void parentViewIdLimitsTheWidthToItsRatioOfTheParent() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.album);
        // A fixed 400 in the layout params is what widthRatio is applied to here.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 0.5 of the parent's fixed 400 is 200, under the 300 of the spec: height 200 * 100 / 200
        assertEquals(100, measured("width", "0.5", parent).getMeasuredHeight());
    }
}
