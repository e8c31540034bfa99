package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Attribute sets read by the custom views.
 */
final class ViewAttrs
{
    static final class Styleable
    {
        /** aspectAdjust, heightRatio, ratioView, widthRatio, in that index order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
