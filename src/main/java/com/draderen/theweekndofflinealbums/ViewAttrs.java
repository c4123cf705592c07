package com.draderen.theweekndofflinealbums;

/**
 * The attribute arrays that the app's custom views read, as aapt declares them in R.
 */
final class ViewAttrs {
    static final class Styleable {
        /** aspectMatch (flags), heightRatio, parentViewId, widthRatio: see res/values/attrs.xml. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
