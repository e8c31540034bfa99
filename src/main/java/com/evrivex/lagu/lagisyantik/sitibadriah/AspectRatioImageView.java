package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio. An ancestor's size can cap the space
 * used.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean widthDrivesHeight; // If true, height will be adjusted to maintain proper aspect ratio
    private final boolean heightDrivesWidth; // If true, width will be adjusted to maintain proper aspect ratio
    private final int ratioViewId;			 // ID of ancestor whose size will be used to determine proper ratio
    private final double widthRatio;			 // Ratio of the ancestor's size to use when sizing this image
    private final double heightRatio;		 // Ratio of the ancestor's size to use when sizing this image

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Obtain custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // aspectAdjust is a bit set. 0x01 makes height follow width, 0x02 makes width follow
        // height, and both set fits the drawable inside both.
        widthDrivesHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x01) == 0x01;
        heightDrivesWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x02) == 0x02;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        double parentWidth, parentHeight;

        // Get the suggested size (may be 0 for unspecified mode) for each dimension
        parentWidth  = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Take padding into account
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        parentWidth -= horizontalPadding;
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        parentHeight -= verticalPadding;

        // Consider the ratio view (if applicable)
        double ratioWidth = -1, ratioHeight = -1;
        // The ancestor is looked up only when an id is given and a ratio differs from 1.0. With
        // both ratios at 1.0 it could not change anything.
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Find the ratio view in the hierarchy
            View ratioView = null;
            ViewParent ancestor = getParent();
            // The walk stops at the first ancestor that is not a View. If no id matches, the ratio
            // cap is skipped.
            while (ancestor != null && (ancestor instanceof View))
            {
                View v = (View)ancestor;

                // See if this is the view we want
                if (v.getId() == ratioViewId)
                {
                    ratioView = v;
                    break;
                }

                // Check the next ancestor
                ancestor = ancestor.getParent();
            }

            // If we found the view, use it
            if (ratioView != null)
            {
                ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
                if (lp != null)
                {
                    int size;
                    double value;

                    // Compute width ratio
                    size = lp.width > 0 ? lp.width : ratioView.getMeasuredWidth();
                    // Example: ancestor 1000 wide, widthRatio 0.5, padding 20, gives 480. Results
                    // of 0 or below are ignored.
                    value = size * widthRatio - horizontalPadding;
                    if (value > 0)
                        ratioWidth = value;

                    // Compute height ratio
                    size = lp.height > 0 ? lp.height : ratioView.getMeasuredHeight();
                    value = size * heightRatio - verticalPadding;
                    if (value > 0)
                        ratioHeight = value;

                    // Use the ratios, but only if they are smaller than what we are considering
                    if (ratioWidth > 0 && parentWidth > ratioWidth)
                        parentWidth = ratioWidth;
                    if (ratioHeight > 0 && parentHeight > ratioHeight)
                        parentHeight = ratioHeight;
                }
            }
        }

        // Adjust for aspect ratio (if applicable)
        Drawable d = getDrawable();
        if (d != null)
        {
            // Are both dimensions driven by the drawable's aspect ratio?
            if (widthDrivesHeight && heightDrivesWidth)
            {
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                int width, height;

                // Without positive intrinsic sizes, such as a color drawable, the specs pass
                // through unchanged.
                if (dwidth > 0 && dheight > 0)
                {
                    // Calculate maximum scale
                    double scaleWidth = parentWidth / dwidth;
                    double scaleHeight = parentHeight / dheight;
                    // Takes the smaller scale so the image fits both ways. Example: space 400x300,
                    // drawable 200x100, scales 2 and 3, result 400x200 plus padding.
                    double scale = Math.min(Math.abs(scaleWidth), Math.abs(scaleHeight));

                    // Get scaled size
                    width = (int)(dwidth * scale + 0.5) + horizontalPadding;
                    height = (int)(dheight * scale + 0.5) + verticalPadding;

                    // Use the scaled size
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            // Is the height driven be the width?
            else if (widthDrivesHeight)
            {
                double dwidth = d.getIntrinsicWidth();

                if (dwidth > 0)
                {
                    double dheight = d.getIntrinsicHeight();

                    // Find out how high we need to be
                    double height = parentWidth * dheight / dwidth + 0.5;

                    // Use specified width and computed height
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height + verticalPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            // Is the width driven by the height?
            else if (heightDrivesWidth)
            {
                double dheight = d.getIntrinsicHeight();

                if (dheight > 0)
                {
                    double dwidth = d.getIntrinsicWidth();

                    // Find out how wide we need to be
                    double width = parentHeight * dwidth / dheight + 0.5;

                    // Use specified height and computed width
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            // Just call the base method
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
