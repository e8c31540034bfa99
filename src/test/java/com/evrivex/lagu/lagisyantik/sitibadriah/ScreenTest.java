/*
 * Each test runs once per row of screens(), so every screen goes through the same steps. open
 * builds the screen and waits through host for the cache to settle. The tests then press rows,
 * context menu groups, options menu items and buttons, calling host.run or host.await after each
 * action. Results are read from views, dialogs, toasts, started intents, the modes preferences and
 * the shadow of the audio service's player. url creates a local server on first use, and close
 * lets any held response finish and stops the server.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the audio screens, each written once and run on every screen. What differs between
 * the screens is in the parameters: the screen, its playlist manager, its playlist file, its
 * track titles and whether it tells of a track info request with no track. Remote and live tracks
 * reach a screen as a playlist its manager loads, served from 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * P prefixes actions, extras and the modes preferences file.
     */
    private static final String P = "com.evrivex.lagu.lagisyantik.sitibadriah.";

    /**
     * Each run is named after its first parameter, the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Columns follow the constructor: screen, manager, playlist file, title array,
        // noTrackToast. Only Audio330203 shows no toast when track info has no pending track.
        return (Arrays.asList(new Object[][] {
            {Audio330144.class, Audio330144_PlaylistManager.class, "Audio330144_playlist.json", R.array.Audio330144_track_titles, true},
            {Audio330156.class, Audio330156_PlaylistManager.class, "Audio330156_playlist.json", R.array.Audio330156_track_titles, true},
            {Audio330192.class, Audio330192_PlaylistManager.class, "Audio330192_playlist.json", R.array.Audio330192_track_titles, true},
            {Audio330203.class, Audio330203_PlaylistManager.class, "Audio330203_playlist.json", R.array.Audio330203_track_titles, false},
        }));
    }

    /**
     * name is the screen's simple class name. It is used as the playlist folder, the action prefix
     * and the asset folder.
     */
    private final String name;
    private final Class<? extends AndromoActivity> screen;
    private final Class<?> manager;
    private final String playlistFile;
    private final int titles;
    private final boolean noTrackToast;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This counts requests to /7.html. Only the first one gets a 200.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * The /slow.mp3 handler waits on this latch halfway through its body. It is released by the
     * download test or by close, so no server thread stays blocked for its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public ScreenTest(Class<? extends AndromoActivity> screen, Class<?> manager, String playlistFile, int titles, boolean noTrackToast)
    {
        this.name = screen.getSimpleName();
        this.screen = screen;
        this.manager = manager;
        this.playlistFile = playlistFile;
        this.titles = titles;
        this.noTrackToast = noTrackToast;
    }

    @Before
    public void open()
    {
        // Every media source reports 65000 ms, so the total reads 1:05 and the seekbar's maximum
        // is 65000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        host = new Host();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // The cache loads its map as the screen binds it.
        assertTrue(host.await(host::idle));
    }

    @After
    public void close()
    {
        // The latch is released before stopping, so a held /slow.mp3 response can finish. stop(0)
        // does not wait for open exchanges.
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    /**
     * The server: /7.html answers with statistics once and is missing after that, /slow.mp3 waits
     * for the test halfway, anything else is a short audio file.
     */
    private String url(String path) throws Exception
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached thread pool keeps a /slow.mp3 response that is waiting on release from
            // blocking other requests, such as another track or /7.html.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", ex -> {
                // The same bytes go out on every path. Only the status and the Content-Type
                // differ.
                final byte[] body = "<html><body>5,1,10,100,4,128,Song, live</body></html>".getBytes();
                final OutputStream out = ex.getResponseBody();
                // A length of 0 means chunked output, so the body can be sent in two parts with a
                // pause between them.
                if (ex.getRequestURI().getPath().equals("/7.html"))
                    ex.sendResponseHeaders(statsRequests.incrementAndGet() == 1 ? 200 : 404, 0);
                else
                {
                    ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    ex.sendResponseHeaders(200, 0);
                }
                // The first 10 bytes are flushed before any wait. For /slow.mp3 the client has
                // started receiving, so the download can be seen as DOWNLOADING while the server
                // holds the rest.
                out.write(body, 0, 10);
                out.flush();
                try
                {
                    if (ex.getRequestURI().getPath().equals("/slow.mp3"))
                        release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored, so the server thread can still see it.
                    Thread.currentThread().interrupt();
                }
                out.write(body, 10, body.length - 10);
                ex.close();
            });
            server.start();
        }
        return ("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * Saves a playlist of these tracks, each titled and described by its file name, as the screen's
     * playlist file and has the screen's manager load it. The screen hands each loaded playlist back
     * to the manager to be saved; that save is waited for, or it could write over the next playlist
     * the test saves, or still wait to be started when the test looks for a start of its own.
     */
    private void load(String type, String... uris) throws Exception
    {
        final String[] titles = new String[uris.length];
        final String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++)
        {
            titles[i] = uris[i].substring(uris[i].lastIndexOf('/') + 1);
            types[i] = type;
        }
        // The titles are passed as both titles and descriptions, which is why track info later
        // shows "missing.wav" as the description.
        new Playlist.PlaylistStore(new Playlist.PlaylistExpander(name + "/loaded", "Loaded").expand(uris, titles, titles, types).build())
                .save(app, playlistFile);
        // The intent names the manager class explicitly as well as its action, so the screen's own
        // manager handles LOAD.
        app.startService(new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, manager)
                .putExtra(P + "PlaylistManager.extra.FILENAME", playlistFile));
        // The wait lasts until the list shows exactly these titles and host reports idle, which
        // also covers the save the screen hands back.
        assertTrue(host.await(() -> rows().equals(Arrays.asList(titles)) && host.idle()));
    }

    private ListView list()
    {
        // The view with id recycler is a ListView here.
        return (activity.findViewById(R.id.recycler));
    }

    private List<String> rows()
    {
        final List<String> rows = new ArrayList<>();
        // Lets the list lay its rows out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(text(list().getChildAt(i), R.id.row_title));
        return (rows);
    }

    private static String text(View view, int id)
    {
        return (((TextView) view.findViewById(id)).getText().toString());
    }

    private static String text(Dialog dialog, int id)
    {
        return (((TextView) dialog.findViewById(id)).getText().toString());
    }

    /**
     * The text of a view of the track info dialog last shown, null before there is one.
     */
    private static String info(int id)
    {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The search starts from the newest dialog. A view found but not VISIBLE reads as "", so
        // null means only that no such dialog exists yet.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).findViewById(id) != null)
                return (dialogs.get(i).findViewById(id).getVisibility() == View.VISIBLE ? text(dialogs.get(i), id) : "");
        return (null);
    }

    private String text(int id)
    {
        return (text(activity.getWindow().getDecorView(), id));
    }

    /**
     * Long-presses a row: the window builds its context menu through the adapter and the screen.
     */
    private ContextMenu menu(int row)
    {
        list().getChildAt(row).performLongClick();
        // The window keeps the menu from the last long press in its private mContextMenu field. It
        // is read reflectively because the tests need the built menu, not a display of it.
        return (ReflectionHelpers.getField(activity.getWindow(), "mContextMenu"));
    }

    /**
     * Group ids stand for actions. The tests use 1 for ringtone, 4 for share, 6 for track info, 11
     * for download and play, 12 for download, 13 for cancel and 19 for delete.
     */
    private List<Integer> groups(int row)
    {
        final ContextMenu menu = menu(row);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return (groups);
    }

    private void select(int row, int group)
    {
        final ContextMenu menu = menu(row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                activity.onContextItemSelected(menu.getItem(i));
        // The selection's work is given time to run before the test looks at its effects.
        host.run();
    }

    /**
     * Picks Track info on a row and waits for the dialog to show this title.
     */
    private void trackInfo(int row, String title)
    {
        // Robolectric prepares a managed dialog only when it creates it, Android on every show.
        activity.removeDialog(2);
        select(row, 6);
        // The wait ends only once the dialog's title matches, so a dialog still showing the
        // previous track is not read.
        assertTrue(host.await(() -> title.equals(info(R.id.title_text))));
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    private SharedPreferences modes()
    {
        // The screen keeps PLAYLIST_MODE and REPEAT_MODE in this file, opened with mode 0,
        // private.
        return (app.getSharedPreferences(P + "AudioActivity", 0));
    }

    @Test
    public void listPlaysTheTappedTrackAndTheControlsAct()
    {
        // The launcher's entry of this screen's title starts this screen.
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen's entry is the index of its action bar title in main_titles. That index is
        // used as both position and id of the click.
        final int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.main_titles))
                .indexOf(activity.getActionBar().getTitle().toString());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, entry, entry);
        assertEquals(screen.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        final String[] expected = activity.getResources().getStringArray(titles);
        assertEquals(Arrays.asList(expected), rows());

        // Tapping row 1 makes the service play the second shipped track.
        list().getChildAt(1).performClick();
        assertTrue(host.await(() -> host.audioService.isPlaying()));
        assertEquals(expected[1], host.audioService.getCurrentItem().title);
        assertEquals(expected[1], text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        // 2100 ms of looper time is enough for the elapsed-time display to reach 0:02. The seekbar
        // is allowed 200 ms either side of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 200);

        // The listener is called directly with fromUser true, as a drag would, to seek to 30000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, host.audioService.getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.await(() -> host.audioService.isPlaying()));
        // The position after resuming equals the one set before the pause, so pausing kept it.
        assertEquals(30000, host.audioService.getPosition(), 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Next goes from row 1 to row 2. Prev then returns to row 1, and each step waits until it
        // is playing again.
        click(R.id.next);
        assertTrue(host.await(() -> expected[2].equals(text(R.id.track_title)) && host.audioService.isPlaying()));
        click(R.id.prev);
        assertTrue(host.await(() -> expected[1].equals(text(R.id.track_title)) && host.audioService.isPlaying()));

        // Paused, the elapsed time blinks; played on while the screen is away, it stays on return.
        click(R.id.pause);
        final View time = activity.findViewById(R.id.time_current);
        // After 500 ms of pause the elapsed time has blinked off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        controller.pause().stop();
        // Play is sent straight to AudioService while the screen is stopped, so playback resumes
        // away from the screen.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        host.run();
        controller.restart().resume();
        host.run();
        // A further 1000 ms with the time still visible shows the blinking stopped once the screen
        // came back to a playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu()
    {
        final ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        final ImageView play = activity.findViewById(R.id.play);
        // An indicator that is off is tinted differently from the play button. When on, it takes
        // the play button's filter.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Each click steps the repeat mode in this order from its starting OFF, with the toast
        // named alongside. Only ONE_TRACK uses the repeat-one icon, and both ONE_TRACK and
        // ALL_TRACKS are tinted like play.
        final String[] toasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        final String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
            assertEquals(activity.getString(activity.getResources().getIdentifier(toasts[i], "string", activity.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, play.getColorFilter().equals(repeat.getColorFilter()));
        }

        // The menu sets both modes directly rather than stepping through them, and turns the
        // shuffle tint off again.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        final Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand, so the check marks are refreshed from the modes
        // just set.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTagsStatisticsAndTheFailure() throws Exception
    {
        // The retriever reads these tags from the first track's asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        // The transform turns an asset's file descriptor into the key "asset" plus its offset.
        // Tags added under the same key here are the ones the retriever returns for track1.wav.
        try (AssetFileDescriptor afd = app.getAssets().openFd(name + "/track1.wav"))
        {
            final DataSource asset = DataSource.toDataSource("asset" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        trackInfo(0, activity.getResources().getStringArray(titles)[0]);
        assertEquals("The Artist", info(R.id.artist_text));
        assertEquals("The Album", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        // The statistics view is hidden for an asset, which info reads as "".
        assertEquals("", info(R.id.shoutcast_text));

        // An asset that cannot be opened shows the track's own title and description alone.
        load("ASSET", "missing.wav");
        // missing.wav cannot be opened from the folder, so the artist stays empty.
        trackInfo(0, "missing.wav");
        assertEquals("", info(R.id.artist_text));
        assertEquals("missing.wav", info(R.id.description_text));

        // A live stream shows its server's statistics.
        load("LIVE_STREAM", url("/stream"));
        // A live stream's menu holds only the five common groups. The download groups 11 to 19 are
        // missing.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(0));
        // This first request to /7.html is answered, so the song "Song, live" from the body
        // follows the title after a blank line.
        trackInfo(0, "stream\n\nSong, live");
        // Going by this assertion, the body's numbers map to 5 listeners, 4 unique, a peak of 10,
        // a maximum of 100 and a bitrate of 128.
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                info(R.id.shoutcast_text));

        // Without statistics it shows the track alone, and does not ask that server again.
        for (int i = 0; i < 2; i++)
        {
            // The first pass gets 404 from /7.html. The second sends no request at all, which the
            // count of 2 below confirms.
            trackInfo(0, "stream");
            assertEquals("", info(R.id.shoutcast_text));
        }
        assertEquals(2, statsRequests.get());

        // The progress dialog shown again with no track pending: a toast, or nothing on A203.
        activity.showDialog(3);
        // With dialog 3 shown and no track pending, the screen responds on the next run.
        host.run();
        assertEquals(noTrackToast ? activity.getString(R.string.unable_to_get_track_info) : null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneThroughThePermissionFlow()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // The write-settings operation is refused, so choosing the ringtone must first ask for it.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 1);
        // The write-settings right comes first: the screen explains, then opens its settings page.
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings page is opened for result with request code 50, and that result continues
        // the flow.
        assertEquals(50, settings.requestCode);

        // The right is allowed before the result arrives, so the screen finds it granted and moves
        // on.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission, then SetRingtoneService.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // The flow is complete once the default ringtone URI is set.
        assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
    }

    private String shared()
    {
        // Each call takes the next started activity, so every share is checked once and in order.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return (intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesWhatIsListenedTo()
    {
        final String[] expected = activity.getResources().getStringArray(titles);
        select(0, 4);
        assertEquals("Listening to " + expected[0], shared());
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the menu's share names "Song Playlists" instead of a track.
        assertEquals("Listening to Song Playlists", shared());
        list().getChildAt(1).performClick();
        assertTrue(host.await(() -> host.audioService.isPlaying()));
        shadowOf(activity).clickMenuItem(R.id.share);
        // Once row 1 plays, the menu's share names that track.
        assertEquals("Listening to " + expected[1], shared());
    }

    private DataSource source()
    {
        // The player is read from AudioService's private player field, so its shadow shows the
        // source actually set.
        return (shadowOf((MediaPlayer) ReflectionHelpers.getField(host.audioService, "player")).getDataSource());
    }

    @Test
    public void downloadsCancelsAndDeletesARemoteTrack() throws Exception
    {
        // External storage is mounted, so the cache can write downloaded files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String song = url("/song.mp3");
        final String slow = url("/slow.mp3");
        load("REMOTE", song, slow);
        // A remote row's menu adds groups 11 to 19 after the five common ones.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 15, 16, 17, 18, 19), groups(0));
        final AudioCacheService cache = host.cacheService;

        // Download and play: it plays from its downloaded file.
        select(0, 11);
        assertTrue(host.await(() -> host.audioService.isPlaying() && song.equals(host.audioService.getCurrentItem().uri)));
        final File file = new File(cache.getFilePath(song));
        assertTrue(cache.isCached(song) && file.exists());
        // The player's source is the downloaded file's path, not the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), source());
        // On its next start the screen syncs the cache with what plays.
        controller.pause().stop().restart().resume();
        assertTrue(host.await(() -> cache.getStatus(song) == CacheItem.CacheState.PLAYING));
        // Deleted, it streams again.
        select(0, 19);
        // The wait lasts until the file is gone and the cache no longer lists the song.
        assertTrue(host.await(() -> !file.exists() && !cache.isCached(song)));
        list().getChildAt(0).performClick();
        assertTrue(host.await(() -> host.audioService.isPlaying() && host.audioService.isStreaming()));
        // After the delete, the source is the URL again and the service reports streaming.
        assertEquals(DataSource.toDataSource(song), source());

        select(1, 12);
        // The slow download holds after its first 10 bytes until release, so DOWNLOADING can be
        // seen.
        assertTrue(host.await(() -> cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING));
        // A download still running is no copy to play from.
        list().getChildAt(1).performClick();
        assertTrue(host.await(() -> host.audioService.isPlaying() && slow.equals(host.audioService.getCurrentItem().uri)));
        // The source is the URL, not the partial file.
        assertEquals(DataSource.toDataSource(slow), source());
        select(1, 13);
        // The cancel is selected first and the latch released afterwards, so the server can
        // finish. The cancelled download must still end as CANCELLED and not cached.
        release.countDown();
        assertTrue(host.await(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED));
        assertFalse(cache.isCached(slow));
    }

    private Bundle saved()
    {
        final Bundle state = new Bundle();
        // A new bundle is filled on each call, so the flag read is the screen's current state.
        controller.saveInstanceState(state);
        return (state);
    }

    @Test
    public void refreshExpandsThePlaylistAndTrackInfoSurvivesRotation() throws Exception
    {
        load("REMOTE", url("/song.mp3"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peek leaves the EXPAND intent queued for the manager, so the expansion still runs.
        final Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + name + ".PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(manager.getName(), expand.getComponent().getClassName());
        // The flag is set while the refresh is pending and cleared once the rows change.
        assertTrue(saved().getBoolean("StartProgressWhenActionReady"));
        final String[] expected = activity.getResources().getStringArray(titles);
        // After expanding, the list shows the screen's shipped titles again.
        assertTrue(host.await(() -> rows().equals(Arrays.asList(expected))));
        assertFalse(saved().getBoolean("StartProgressWhenActionReady"));

        trackInfo(1, expected[1]);
        controller.recreate();
        // recreate builds a new activity, so every later call has to use it.
        activity = controller.get();
        host.run();
        // As the system shows the restored dialog again: Robolectric keeps no managed dialogs.
        activity.showDialog(2);
        final Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog belongs to the new activity and shows the track chosen before the
        // rotation.
        assertEquals(activity, restored.getOwnerActivity());
        assertEquals(expected[1], text(restored, R.id.title_text));
    }

    @Test
    public void aboutFromTheMenuAndUpToTheLauncher()
    {
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.about));
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The action bar shows up navigation, so android.R.id.home is an enabled item.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going up starts the launcher and finishes this screen.
        assertTrue(activity.isFinishing());
    }
}
