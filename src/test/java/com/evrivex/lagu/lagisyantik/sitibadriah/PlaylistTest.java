/*
 * Drives each screen's playlist manager as an intent service, one intent per run, and checks the
 * outcome in two places: the broadcasts the run sent and the status the manager reports
 * afterwards. The managers keep their current and loaded playlists in static state, so a test sets
 * that state, runs SAVE, LOAD or EXPAND, then reads it back. run clears the recorded broadcasts
 * first, so each broadcasts() call sees one run only. Two manager subclasses swap in resources or
 * file opening to reach the feed and cancel cases. The last test uses Playlist's cursor and
 * AudioItem's parcelling with no service at all.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * P prefixes actions and class-based names. X prefixes extra keys, so X + "FILENAME" is the
     * FILENAME extra every manager reads.
     */
    private static final String P = "com.evrivex.lagu.lagisyantik.sitibadriah.";
    private static final String X = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** EXPAND reads the four arrays by resource id; this one answers ids 1-4 with the test's arrays. */
    public static class FeedManager extends Audio330203_PlaylistManager
    {
        /**
         * This is static because Robolectric creates the service itself, so the test sets it
         * before each run. Resource id n returns row n - 1, so ids 1 to 4 give files, titles,
         * descriptions and types, in the order of the EXPAND extras. Any other id throws
         * ArrayIndexOutOfBoundsException.
         */
        static String[][] arrays;

        @Override
        public Resources getResources()
        {
            Resources r = super.getResources();
            // Each call builds a new Resources on the real assets, metrics and configuration, so
            // only getStringArray differs from the real resources.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id)
                {
                    return arrays[id - 1];
                }
            };
        }
    }

    /** CANCEL reaches onStartCommand on the main thread while the load is opening the file. */
    public static class CancelledManager extends Audio330156_PlaylistManager
    {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException
        {
            // The cancel runs synchronously, before the file is opened, so the load is already
            // under way when it is cancelled. The open still happens afterwards, so the load
            // itself has to notice the cancel. That shows as ERROR:CANCELLED_LOADING and no loaded
            // playlist.
            onStartCommand(new Intent(P + "Audio330156.PlaylistManager.action.CANCEL"), 0, 2);
            return super.openFileInput(name);
        }
    }

    private static Intent action(String screen, String action)
    {
        // For example, action("Audio330192", "SAVE") gives P +
        // "Audio330192.PlaylistManager.action.SAVE".
        return new Intent(P + screen + ".PlaylistManager.action." + action);
    }

    private void run(Class<? extends Service> manager, Intent intent)
    {
        // Broadcasts from an earlier run would otherwise also show up in broadcasts().
        shadowOf(app).clearBroadcastIntents();
        // The raw Class cast lets the wildcard type pass to buildIntentService. handleIntent runs
        // the work on the test thread, so the run is complete when this returns.
        Robolectric.buildIntentService((Class) manager, intent).create().handleIntent();
    }

    /** The broadcasts of the last run, as "NAME" or "NAME:STATUS". */
    private List<String> broadcasts()
    {
        List<String> names = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            String status = b.getStringExtra(X + "STATUS");
            // The greedy ".*" drops everything up to the last "broadcast.". For example, an action
            // ending in "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED:STALE".
            names.add(b.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
        }
        return names;
    }

    private Playlist shipped(String screen, int files, int titles, int descriptions, int types)
    {
        // The screen name from its sixth character onwards ends the id, so "Audio330144" gives
        // "Audio330144/playlist_810519_495624_330144", the same shape as the id built by hand in
        // the first test. The name is null.
        return new Playlist.PlaylistExpander(screen + "/playlist_810519_495624_" + screen.substring(5), null)
                .addTracks(app, files, titles, descriptions, types).build();
    }

    @Test
    public void saveThenLoadReturnsAnEqualPlaylist()
    {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio330192/playlist_810519_495624_330192", "Three")
                .addTracks(app, R.array.Audio330192_track_files, R.array.Audio330192_track_titles,
                        R.array.Audio330192_track_descriptions, R.array.Audio330192_track_types);
        // These fields are all set away from their defaults, so the round trip proves each one is
        // written and read back.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.artist = "Someone";
        builder.version = 3;
        builder.registerForReloads = true;
        Playlist saved = builder.build();
        // SAVE writes whatever the manager holds as its current playlist.
        Audio330192_PlaylistManager.setCurrentPlaylist(saved);

        run(Audio330192_PlaylistManager.class, action("Audio330192", "SAVE").putExtra(X + "FILENAME", "a.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
        // Status is read through the application, so it is still there after the service has
        // finished.
        assertEquals(PlaylistStatus.SAVED, Audio330192_PlaylistManager.getStatus(app));

        // Current is cleared, so the playlist present after LOAD can only have come from a.json.
        // assertNotSame confirms this.
        Audio330192_PlaylistManager.setCurrentPlaylist(null);
        run(Audio330192_PlaylistManager.class, action("Audio330192", "LOAD").putExtra(X + "FILENAME", "a.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        // A playlist that has just been loaded reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio330192_PlaylistManager.getStatus(app));
        Playlist loaded = Audio330192_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        // matches compares content. The name, folder and modes below are checked one by one on top
        // of it.
        assertTrue(loaded.matches(saved));
        assertEquals("Three", loaded.name);
        assertEquals("Audio330192", loaded.folder);
        // The description of item 2 comes from the shipped descriptions array and has to survive
        // the file.
        assertEquals("A short tone", loaded.getItem(2).description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.UpdateMode.AUTOMATIC, loaded.updateMode);
        assertEquals("Someone", loaded.artist);
        assertEquals(3, loaded.version);
        assertTrue(loaded.registerForReloads);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception
    {
        Audio330144_PlaylistManager.setCurrentPlaylist(shipped("Audio330144", R.array.Audio330144_track_files,
                R.array.Audio330144_track_titles, R.array.Audio330144_track_descriptions, R.array.Audio330144_track_types));
        run(Audio330144_PlaylistManager.class, action("Audio330144", "SAVE").putExtra(X + "FILENAME", "b.json"));
        // Waiting 20 ms makes the file older than the 10 ms maximum age given next.
        Thread.sleep(20);

        run(Audio330144_PlaylistManager.class, action("Audio330144", "LOAD").putExtra(X + "FILENAME", "b.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 10L));
        // A stale file is reported as not loaded, with STALE as its status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
        assertEquals(PlaylistStatus.STALE, Audio330144_PlaylistManager.getStatus(app));

        // A maximum age of 0 turns the age check off.
        run(Audio330144_PlaylistManager.class, action("Audio330144", "LOAD").putExtra(X + "FILENAME", "b.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());

        // A missing file gets NOT_FOUND in the broadcast. The status is not checked for this case.
        run(Audio330144_PlaylistManager.class, action("Audio330144", "LOAD").putExtra(X + "FILENAME", "none.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());

        // With no FILENAME extra the manager sends ERROR rather than PLAYLIST_NOT_LOADED, and the
        // status becomes ERROR_LOADING.
        run(Audio330144_PlaylistManager.class, action("Audio330144", "LOAD"));
        assertEquals(List.of("ERROR:ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio330144_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandFetchesTheFeedThenSaves() throws Exception
    {
        // Port 0 lets the system pick a free port. Backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // An RSS 2.0 feed with three items. Only the first and third carry an enclosure. The
            // channel title and itunes:author should become each track's album and artist.
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<itunes:author>Host</itunes:author>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Notes only</title></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/feed") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The server runs on its own threads, so the manager's blocking fetch can be answered
        // while the test thread waits in handleIntent.
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Columns are tracks and rows are files, titles, descriptions and types. Track 0 is
            // the FEED at /feed. Track 1 is the asset track1.wav, titled "Track 1".
            FeedManager.arrays = new String[][] {{base + "/feed", "track1.wav"}, {"Feed", "Track 1"},
                    {"", "A short tone"}, {"FEED", "ASSET"}};
            Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
            // The id is set by hand. The expanded playlist must keep it, as checked below.
            screen.id = "Audio330203/playlist_810519_495624_330203";
            Audio330203_PlaylistManager.setCurrentPlaylist(screen.build());
            // Extras 1 to 4 are the ids FeedManager maps to the rows of arrays.
            Intent expand = action("Audio330203", "EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                    .putExtra(X + "FILENAME", "c.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);

            // SAVE_AFTER_EXPANDING makes one run send both PLAYLIST_EXPANDED and PLAYLIST_SAVED,
            // in that order.
            run(FeedManager.class, expand);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals(PlaylistStatus.SAVED, Audio330203_PlaylistManager.getStatus(app));
            Playlist expanded = Audio330203_PlaylistManager.getCurrentPlaylist();
            assertEquals(screen.id, expanded.id);
            // There are 3 items: the two episodes with enclosures plus the asset. The FEED entry
            // is replaced by its episodes, and "Notes only" has no enclosure, so it is left out.
            assertEquals(3, expanded.size());
            AudioItem first = expanded.getItem(0);
            assertEquals("Episode 1", first.title);
            assertEquals("First", first.description);
            assertEquals("http://127.0.0.1/e1.mp3", first.uri);
            assertEquals("Show", first.album);
            assertEquals("Host", first.artist);
            // The first item is an http enclosure, so it is downloadable. The asset keeps its
            // place after the feed's episodes, at index 2.
            assertTrue(first.isDownloadable());
            assertEquals("Episode 2", expanded.getItem(1).title);
            assertTrue(expanded.getItem(2).isAsset());

            // This changes the shared static array in place, so the same intent now points the
            // fetch at a path the feed does not serve. Expansion then fails with ERROR_EXPANDING.
            FeedManager.arrays[0][0] = base + "/gone";
            run(FeedManager.class, expand);
            assertEquals(List.of("ERROR:ERROR_EXPANDING"), broadcasts());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio330203_PlaylistManager.getStatus(app));
        } finally {
            // The server stops in finally, so its port and threads are freed even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception
    {
        // Saving goes through PlaylistStore directly, so d.json exists before the load and no SAVE
        // broadcast needs clearing.
        new Playlist.PlaylistStore(shipped("Audio330156", R.array.Audio330156_track_files, R.array.Audio330156_track_titles,
                R.array.Audio330156_track_descriptions, R.array.Audio330156_track_types)).save(app, "d.json");
        // Loaded is cleared first, so a null afterwards shows the cancelled load stored nothing.
        Audio330156_PlaylistManager.setLoadedPlaylist(null);

        run(CancelledManager.class, action("Audio330156", "LOAD").putExtra(X + "FILENAME", "d.json"));
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio330156_PlaylistManager.readStatus(app));
        assertNull(Audio330156_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() throws Exception
    {
        // The shipped Audio330203 types hold no expandable track, so shipped() gives the final
        // tracks as they are.
        assertFalse(Playlist.hasExpandableTracks(app, R.array.Audio330203_track_types, R.array.Audio330203_track_files));
        Playlist p = shipped("Audio330203", R.array.Audio330203_track_files, R.array.Audio330203_track_titles,
                R.array.Audio330203_track_descriptions, R.array.Audio330203_track_types);
        // openFd throws if item 2's uri is not an asset under the playlist's folder.
        app.getAssets().openFd(p.folder + "/" + p.getItem(2).uri).close();
        // The index is -1 before any track is chosen.
        assertEquals(-1, p.getCurrentIndex());

        // Repeat off: the cursor stops at either end.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
        // With repeat off, END_OF_TRACK at the last track returns -1 and leaves the index at 2.
        assertEquals(-1, p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(1, p.previous());
        assertEquals(0, p.previous());
        // previous at index 0 returns -1 in the same way and leaves the index at 0.
        assertEquals(-1, p.previous());
        assertEquals(0, p.getCurrentIndex());

        // One track: only the end of a track repeats it.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From index 0, the end of a track replays 0, while MANUAL still moves on to 1.
        assertEquals(0, p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));

        // All tracks: both ends wrap round.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2, next wraps to 0, then previous wraps back to 2.
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, p.previous());

        // Shuffle: the current track leads the new order, which visits every track once.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle starts from index 2, which leads the new order. Two MANUAL steps visit 0 and
        // 1 in some order. The third wraps to 2 because repeat is ALL_TRACKS, and previous returns
        // to the track before it.
        p.shuffle();
        Set<Integer> seen = new HashSet<>(List.of(2, p.next(Playlist.AdvanceReason.MANUAL)));
        int last = p.next(Playlist.AdvanceReason.MANUAL);
        seen.add(last);
        assertEquals(Set.of(0, 1, 2), seen);
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, p.previous());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(p.getItem(1), 0);
        // The position is rewound, so the read starts where the write began.
        parcel.setDataPosition(0);
        assertTrue(p.getItem(1).isSameAs(parcel.readParcelable(AudioItem.class.getClassLoader())));
    }
}
