/*
 * Reads the app's own version name from the package manager and falls back to an empty string.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionHelper
{
    /**
     * Returns the manifest's version name, or "" when the package cannot be read.
     */
    static String getVersionName(final Context context)
    {
        try
        {
            // Flags 0 asks only for the basic PackageInfo.
            return (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ("");
        }
    }
}
