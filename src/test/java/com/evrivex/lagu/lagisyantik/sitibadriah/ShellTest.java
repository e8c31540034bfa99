/*
 * Robolectric tests of the app's shell: each builds a real activity, fragment or view under the
 * simulated framework and checks what a user would see or trigger. Activities go through setup(),
 * which runs them up to resumed, so their views can be read right away; started screens and menu
 * clicks are checked through Robolectric shadows. AnalyticsHelper keeps one static flag that the
 * about test sets and later clears, building a new activity after clearing it, so the flag must be
 * set before the activity it should affect is built. The AspectRatioImageView tests all size a
 * 200x100 drawable, so its 2:1 ratio drives every expected number.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
    @Test
    public void applicationStarts()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // getAppContext must hand back the very application Robolectric created, not some other
        // instance.
        assertEquals(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void launcherListsScreensAndStartsThePickedOne()
    {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        // Four launcher entries; positions are zero-based, so index 2 is the third entry.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Playlist Three", list.getAdapter().getItem(2));

        // Clicks the third entry, position 2 with id 2, without passing a row view.
        list.performItemClick(null, 2, 2);
        // getNextStartedActivity removes the intent it returns, so a second call would not see
        // this one again.
        assertEquals("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsLinesAndUpCloses()
    {
        // Set before building so the first activity sees analytics as set up.
        AnalyticsHelper.setup(RuntimeEnvironment.getApplication());
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        AndromoAboutActivity about = controller.get();
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Apps", text(about, R.id.app_developer));
        assertEquals("Build 5.0.16/454", text(about, R.id.build_version));
        assertEquals("Copyright 2018", text(about, R.id.copyright));
        assertEquals("About Song Playlists", about.getActionBar().getTitle());
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

        AnalyticsHelper.reset();
        // A fresh activity is needed, because the one above keeps the notice state it was built
        // with.
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // The home (up) item must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if no view
     * has that id.
     */
    private static String text(Activity activity, int id)
    {
        return (((TextView) activity.findViewById(id)).getText().toString());
    }

    @Test
    public void aspectRatioImageViewSizesByItsFlags()
    {
        // A 200x100 drawable.
        assertSize(400, 200, measure("heightFromWidth", MeasureSpec.EXACTLY, 400, MeasureSpec.UNSPECIFIED, 0));
        // Height is exactly 300 and width is free, so the width follows the 2:1 ratio: 300 x 2 =
        // 600.
        assertSize(600, 300, measure("widthFromHeight", MeasureSpec.UNSPECIFIED, 0, MeasureSpec.EXACTLY, 300));
        // Both sides are bounded by at most: 400 wide gives 200 high, which fits under 300, so the
        // result is 400x200.
        assertSize(400, 200, measure("heightFromWidth|widthFromHeight", MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST, 300));
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor()
    {
        final AspectRatioImageView view = create("heightFromWidth", "0.5");
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id matches the @id/list that create gives as ratioView, which is how the view names
        // this ancestor.
        ancestor.setId(R.id.list);
        final FrameLayout outer = new FrameLayout(RuntimeEnvironment.getApplication());
        // The 500 in the expected result is this width.
        outer.addView(ancestor, new FrameLayout.LayoutParams(500, 800));
        ancestor.addView(view);

        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Half the ancestor's 500 is 250 wide, so the height is 125.
        assertEquals(125, view.getMeasuredHeight());
    }

    /**
     * Without widthRatio only aspectAdjust is set; the 200x100 drawable gives every view made here
     * a 2:1 intrinsic ratio.
     */
    private static AspectRatioImageView create(String flags, String widthRatio)
    {
        final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, flags);
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioView, "@id/list");
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return (view);
    }

    private static View measure(String flags, int widthMode, int width, int heightMode, int height)
    {
        final View view = create(flags, null);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return (view);
    }

    private static void assertSize(int width, int height, View view)
    {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void preferencesFragmentAddsNoPreferences()
    {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment synchronously, so isAdded is already true on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The fragment adds no preferences, so no screen is ever created for it.
        assertNull(fragment.getPreferenceScreen());
    }
}
