/*
 * Stand-in for the support library's LinearLayoutManager, in the form the app calls: it scrolls
 * and reads the position of the RecyclerView stand-in it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager
{
    RecyclerView view;

    public LinearLayoutManager(Context context)
    {
    }

    public void scrollToPosition(int position)
    {
        if (view != null)
            view.setSelection(position);
    }

    /**
     * Returns the first row shown whole, or -1 when none is.
     */
    public int findFirstCompletelyVisibleItemPosition()
    {
        if (view == null)
            return (-1);
        for (int i = 0; i < view.getChildCount(); i++)
        {
            final View child = view.getChildAt(i);
            // Bounds are 0 and the full height; the library uses the area inside the padding.
            if (child.getTop() >= 0 && child.getBottom() <= view.getHeight())
                return (view.getFirstVisiblePosition() + i);
        }
        return (-1);
    }
}
