/*
 * Stand-in for the support library's AppCompatActivity, with the members the app calls. It hands
 * on to the framework Activity and its android.widget.Toolbar action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    /**
     * Returns null when the window has no action bar.
     */
    public ActionBar getSupportActionBar()
    {
        final android.app.ActionBar actionBar = getActionBar();
        // A new wrapper is made on each call, while AppCompat returns the same instance.
        return (actionBar == null ? null : new ActionBar(actionBar));
    }

    /**
     * Kept across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return (null);
    }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        return (onRetainCustomNonConfigurationInstance());
    }
}
