/*
 * Drives the launcher the way a user would and records the result: the launcher is opened,
 * optionally an entry is clicked and the intent it fires is turned into a second activity.
 * Whichever activity ends up current is laid out at a fixed 360x640, its visible texts are printed
 * depth first and its pixels are written as a PNG. Native graphics mode is what lets the draw
 * produce real pixels rather than shadowed bitmaps.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README): opens the launcher under Robolectric, prints the texts shown on
 * the screen and writes a picture of it to target/start.png. With -Dentry=N (1 to 4) it then picks
 * that launcher entry and shows the screen it starts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Reports every media data source as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Host host = new Host();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unset or not a number gives 0, which skips the click.
        final int entry = Integer.getInteger("entry", 0);
        if (entry > 0)
        {
            ((ListView) activity.findViewById(R.id.list)).performItemClick(null, entry - 1, entry - 1);
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            // The intent is passed on so the new activity receives its extras; a class that is not
            // an Activity fails in asSubclass.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            host.run();
        }
        final View root = activity.getWindow().getDecorView();
        root.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY));
        // Without layout every view would keep zero bounds and draw nothing.
        root.layout(0, 0, 360, 640);

        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);

        final Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist, FileOutputStream throws.
        final File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        // INVISIBLE and GONE both stop here, which skips the whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
