/*
 * Gives the audio screens a shared lifecycle. onCreate lets the subclass set its content, installs
 * the toolbar when the subclass enables it, turns on Up only when a parent screen resolves, and
 * schedules a delayed ad reload. onPostCreate then passes the theme's toolbar colours to the
 * subclass once its views exist. Up and About are handled in onOptionsItemSelected, where Up asks
 * ThemeParentResolver for the first declared parent class. The pending ad load is removed in
 * onDestroy so it never runs on a finished screen.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets their content, installs the toolbar, offers Up to the parent
 * screen and the shared options menu with About.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** The delayed ad load runs this long after onCreate. */
    private static final long AD_LOAD_DELAY_MILLIS = 3000L;

    /**
     * Created with the activity on its main thread, so the delayed ad load also runs there; it
     * carries no other work.
     */
    private final Handler handler = new Handler();

    /**
     * Kept as one instance so onDestroy can remove exactly the callback that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /** Sets the content view; the layout holds a Toolbar with id toolbar. */
    protected abstract void setContentView();

    /**
     * Gets the toolbar colours once the screen is created. -1 stands for no colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Class names of the parent screens, in the order they are tried for Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById, so the toolbar and the subclass views exist when they
        // are looked up.
        setContentView();

        if (isToolbarEnabled())
        {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id leaves the action bar to the theme, which may give
            // none.
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        // Up is shown only when a parent screen can be started.
        final ActionBar ab = getSupportActionBar();
        // A null action bar leaves Up off whatever isParentReachable answers.
        if (ab != null && isParentReachable())
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // onDelayedAdLoad runs 3000 ms later unless onDestroy removes the callback first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * Hands the theme's toolbar colours to the screen after its own onCreate has set up its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // A zero id means the theme sets no toolbar_theme, so the text colour is passed as -1.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1);
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super so a destroyed screen never gets onDelayedAdLoad.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringResId)
    {
        final ActionBar ab = getSupportActionBar();
        // Does nothing when there is no action bar.
        if (ab != null)
            ab.setTitle(getString(stringResId));
    }

    /**
     * Runs a while after onCreate; screens reload their content ad here.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Adds the shared options menu (About). The flag is not read: every screen passes false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag)
    {
        // Inflates into the menu the caller has already filled, so About is added after the
        // screen's own items.
        menuInflater.inflate(R.menu.shared_options_menu, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Up starts the parent screen on top of its task and closes this one; About opens the About
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // A null parent leaves the Up press to the superclass.
            final String parent = ThemeParentResolver.findParent(this);
            if (parent != null)
            {
                // CLEAR_TOP removes any screens above an existing instance of the parent; finish
                // closes this screen either way.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return (true);
            }
        }
        else if (id == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return (true);
        }

        return (super.onOptionsItemSelected(item));
    }

    /**
     * Finds the screen that Up leads to: the first of getParentClassNamesArray() that exists and is
     * declared in the manifest.
     */
    static class ThemeParentResolver
    {
        /**
         * Every screen asks with the style "material"; the answer does not depend on it.
         */
        boolean isReachable(AndromoActivity activity, String style)
        {
            return (findParent(activity) != null);
        }

        static String findParent(AndromoActivity activity)
        {
            // The first name that passes both checks wins; with names A and B where A is not in
            // the manifest, B is returned.
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    // Checks the class exists; the lookup below checks the manifest declares it as
                    // an activity.
                    Class.forName(name);
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return (name);
                }
                catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
                {
                    // Not built into the app or not in the manifest: try the next one.
                }
            }
            // Null when the array is empty or no name passes, which keeps Up off.
            return (null);
        }
    }
}
