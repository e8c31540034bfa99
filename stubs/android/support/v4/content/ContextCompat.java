/*
 * Stand-in for the support library's ContextCompat: the member the app calls, handed on to the
 * framework Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat
{
    /**
     * Returns 0 (granted) or -1 (denied).
     */
    public static int checkSelfPermission(Context context, String permission)
    {
        return (context.checkPermission(permission, Process.myPid(), Process.myUid()));
    }
}
