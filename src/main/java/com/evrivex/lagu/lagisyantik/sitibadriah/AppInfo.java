/*
 * Reads the application label's resource id and turns a string resource id into its text.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;

/**
 * The app's name as the manifest gives it.
 */
final class AppInfo
{
    /**
     * Returns the string resource of the application label.
     */
    static int getNameResId(final Context context)
    {
        // Zero when the manifest label is a literal string rather than a resource.
        return (context.getApplicationInfo().labelRes);
    }

    static String getName(final Context context, final int nameResId)
    {
        return (context.getString(nameResId));
    }
}
