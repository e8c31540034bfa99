/*
 * Stand-in for the support library's menu-item helper (shrunk name g), in the form the app calls:
 * it expands and collapses a menu item's action view, such as a progress spinner declared with
 * actionViewClass.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    /** Collapses the item's action view. */
    public static boolean a(MenuItem item)
    {
        return (item.collapseActionView());
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item)
    {
        return (item.expandActionView());
    }
}
