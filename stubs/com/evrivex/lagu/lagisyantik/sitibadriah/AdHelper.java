/*
 * Stand-in for the ad service, which is not rebuilt here. No ad is loaded or shown: the content ad
 * space stays hidden.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{
    static void init()
    {
    }

    static void loadContentAd(final Activity activity, final LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    static void reset()
    {
    }
}
