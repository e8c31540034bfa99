package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The jobs of the audio screens, each written once and run on every screen. What differs between
 * the screens is in the parameters: the screen, its playlist manager, its playlist file and its
 * track titles.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return (Arrays.asList(new Object[][] {
            {"Audio330192", Audio330192.class, Audio330192_PlaylistManager.class, "Audio330192_playlist.json", R.array.Audio330192_track_titles},
            {"Audio330203", Audio330203.class, Audio330203_PlaylistManager.class, "Audio330203_playlist.json", R.array.Audio330203_track_titles},
        }));
    }

    private final Class<? extends AndromoActivity> screen;
    private final Class<?> manager;
    private final String playlistFile;
    private final int titles;
    private Host host;
    private AndromoActivity activity;

    public ScreenTest(String name, Class<? extends AndromoActivity> screen, Class<?> manager, String playlistFile, int titles)
    {
        this.screen = screen;
        this.manager = manager;
        this.playlistFile = playlistFile;
        this.titles = titles;
    }

    private void open()
    {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        host = new Host();
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
    }

    private ListView list()
    {
        return (activity.findViewById(R.id.recycler));
    }

    private static String text(Activity activity, int id)
    {
        return (((TextView) activity.findViewById(id)).getText().toString());
    }

    @Test
    public void listShowsThePlaylist()
    {
        open();
        final String[] expected = activity.getResources().getStringArray(titles);
        assertEquals(expected.length, list().getChildCount());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
}
