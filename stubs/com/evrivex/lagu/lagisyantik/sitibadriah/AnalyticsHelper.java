/*
 * Stand-in for the analytics service, which is not rebuilt here. It only remembers whether
 * analytics was set up; nothing is recorded or sent.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;

final class AnalyticsHelper
{
    private static boolean enabled;

    static void setup(final Context context)
    {
        enabled = true;
    }

    static void reset()
    {
        enabled = false;
    }

    static boolean isEnabled()
    {
        return (enabled);
    }
}
