/*
 * Static helpers that read single theme attributes through obtainStyledAttributes and recycle each
 * TypedArray before returning. getInactiveColor derives a dimmed colour by scaling only the alpha
 * channel.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils
{
    /**
     * Returns the colour the theme gives attr (a colour list gives its default colour), or -1 when
     * the theme has none.
     */
    static int resolveColor(final Context context, final int attr)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The -1 fallback is the same int as opaque white, 0xFFFFFFFF.
        final int color = a.getColor(0, -1);
        // The value is read before recycling because a recycled TypedArray must not be used again.
        a.recycle();
        return (color);
    }

    /**
     * Returns the resource the theme's attr refers to, or 0 when the theme has none.
     */
    static int resolveResourceId(final Context context, final int attr)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        final int resId = a.getResourceId(0, 0);
        a.recycle();
        return (resId);
    }

    static Context createThemedContext(final Context context, final int themeResId)
    {
        // The given context is wrapped rather than changed, so its own theme stays as it was.
        return (new ContextThemeWrapper(context, themeResId));
    }

    static int getPrimaryTextColor(final Context context)
    {
        return (resolveColor(context, android.R.attr.textColorPrimary));
    }

    /**
     * Returns activeColor with its alpha scaled by the theme's disabledAlpha.
     */
    static int getInactiveColor(final Context context, final int activeColor)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme defines no disabledAlpha.
        final float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The RGB bits pass through the 0x00FFFFFF mask unchanged. For example, 0xFF2196F3 with
        // disabledAlpha 0.5 gets alpha round(255*0.5)=128=0x80, giving 0x802196F3.
        return ((Math.round(Color.alpha(activeColor) * disabledAlpha) << 24) | (activeColor & 0x00FFFFFF));
    }
}
