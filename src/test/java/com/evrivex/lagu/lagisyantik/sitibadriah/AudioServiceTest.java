/*
 * Robolectric tests that drive AudioService with start commands carrying a track index.
 * ShadowMediaPlayer reports a 500 ms duration, so playback, completion and position advance by
 * idling the main looper's clock. A receiver turns each broadcast into its action suffix followed
 * by any of four extras, so tests compare whole event sequences. The service comes from its
 * binder, as a screen would get it, and receives a three-track playlist built from resources.
 * Ringtone setting through SetRingtoneService is covered as well.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by actions and extras; the receiver strips it to keep event names short.
     */
    private static final String P = "com.evrivex.lagu.lagisyantik.sitibadriah.";
    private static final String BAD_URL = "http://localhost/bad.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        // Every data source reports a 500 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED",
                "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(P.length());
                // Extras are appended in a fixed order and absent ones are skipped. A state
                // broadcast with Playing becomes "broadcast.STATE_CHANGED Playing".
                for (String extra : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    Object value = intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null;
                    name += (value != null) ? " " + value : "";
                }
                events.add(name);
            }
        }, filter);
        playlist = newPlaylist();
        Intent bind = new Intent(P + "audio.action.START");
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // As a screen does on connecting: the binder hands over the service, which takes the playlist.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
    }

    private Playlist newPlaylist() {
        // Builds a fresh three-track list on each call; the tests expect the titles Track 1 to
        // Track 3.
        return new Playlist.PlaylistExpander("Audio330192/list", "List").addTracks(app, R.array.Audio330192_track_files,
                R.array.Audio330192_track_titles, R.array.Audio330192_track_descriptions, R.array.Audio330192_track_types).build();
    }

    private void send(String action, int index) {
        // Each command gets a rising start id, as the system would give. Idling then runs what the
        // service posted.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
        // Drops the events from starting, so a test sees only what follows.
        events.clear();
    }

    private void idleFor(long ms) {
        // Advances the looper clock, which moves the shadow player's position and fires its
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsTrackTwo() {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("broadcast.STATE_CHANGED Preparing", "broadcast.NOW_PLAYING_TEXT_CHANGED Track 2",
                "broadcast.TRACK_CHANGED", "broadcast.STATE_CHANGED Playing"), events);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.hasCurrentTrack() && service.isPlaying());
        // The duration set by the media info provider in setUp.
        assertEquals(500, service.getDuration());
        idleFor(200);
        // The position follows the idled clock exactly because preparation took no time.
        assertEquals(200, service.getPosition());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The same playlist handed over again, or a new one, leaves the track playing.
        service.setPlaylist(playlist);
        Playlist loaded = newPlaylist();
        service.setPlaylist(loaded);
        assertTrue(service.isPlaying() && (service.getPlaylist() == loaded));
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
    }

    @Test
    public void pausesResumesAndStops() {
        play(0);
        idleFor(100);
        send(service.getPauseAction(), 0);
        // A long idle while paused must not move the position, so it stays at 100.
        idleFor(1000);
        assertTrue(service.isPaused() && service.hasCurrentTrack());
        assertEquals(100, service.getPosition());
        // The play button sends the current index: the paused track goes on where it was.
        send(service.getPlayAction(), -1);
        idleFor(100);
        // Resumed from 100, plus the 100 ms idled.
        assertEquals(200, service.getPosition());
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("broadcast.STATE_CHANGED Paused", "broadcast.STATE_CHANGED Playing",
                "broadcast.STATE_CHANGED Stopped"), events);
        assertFalse(service.hasCurrentTrack());
        // -1 when no track is loaded.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void movesOnByControlsCompletionRepeatAndShuffle() {
        play(0);
        // Starting at index 0, two nexts reach index 2 and previous returns to index 1, whose
        // title is Track 2.
        send(service.getNextAction(), 0);
        send(service.getNextAction(), 0);
        send(service.getPreviousAction(), 0);
        assertEquals("Track 2", service.getCurrentItem().title);
        // Repeat off: the end of a track plays the next one, the end of the last stops.
        idleFor(600);
        assertEquals(2, playlist.getCurrentIndex());
        idleFor(600);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK replays the same index when a track completes.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        idleFor(600);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With ONE_TRACK the next control still moves on.
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        // ALL_TRACKS: completing the last track wraps to index 0, and previous from index 0 wraps
        // to index 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idleFor(600);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        // Shuffled from track 2 without repeat: all three play once, then next stays put.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        // The mode is set on the playlist directly, then shuffle() reorders the playlist.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        HashSet<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().title);
            send(service.getNextAction(), 0);
        }
        assertEquals(new HashSet<>(Arrays.asList("Track 1", "Track 2", "Track 3")), played);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeks() {
        play(0);
        // seekTo produces only a POSITION_CHANGED broadcast carrying the new position, with no
        // state broadcast.
        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, service.getPosition());
        assertEquals(Arrays.asList("broadcast.POSITION_CHANGED 300"), events);
    }

    @Test
    public void unplayableTrackGivesError() {
        // The shadow player throws IOException when given this source, so the remote track fails
        // when its data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("not found"));
        // An asset absent from the assets and a remote URL that throws: two paths to the same
        // failure.
        Playlist bad = new Playlist.PlaylistExpander("Audio330192/bad", "Bad").expand(new String[] {"missing.wav", BAD_URL},
                new String[] {"Gone", "Remote"}, new String[] {"", ""}, new String[] {"ASSET", "REMOTE"}).build();
        service.setPlaylist(bad);
        for (int i = 0; i < 2; i++) {
            events.clear();
            send(service.getPlayAction(), i);
            String title = bad.getItem(i).title;
            // Each failure still announces the track, then stops and broadcasts an error naming
            // it.
            assertEquals(Arrays.asList("broadcast.STATE_CHANGED Preparing", "broadcast.NOW_PLAYING_TEXT_CHANGED " + title,
                    "broadcast.TRACK_CHANGED", "broadcast.STATE_CHANGED Stopped", "broadcast.ERROR Unable to play " + title), events);
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarm() throws IOException {
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // RingtoneManager type values: 1 ringtone, 2 notification, 4 alarm, paired index by index
        // with the folders above.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            events.clear();
            setRingtone(playlist.getItem(i), types[i]);
            assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET"), events);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Reads the file path back from the system default URI through MediaStore's DATA
            // column.
            try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
                    AssetFileDescriptor asset = app.getAssets().openFd("Audio330192/track" + (i + 1) + ".wav")) {
                assertTrue(c.moveToFirst());
                File file = new File(c.getString(0));
                // The copy lands in the folder for its type and has the asset's full length.
                assertEquals(folders[i], file.getParentFile().getName());
                assertEquals(asset.getLength(), file.length());
            }
        }
        events.clear();
        // A missing asset gives only the ERROR broadcast and no RINGTONE_SET.
        setRingtone(new AudioItem(AudioItem.TrackType.ASSET, "missing.wav", "Gone", null), 1);
        assertEquals(Arrays.asList("SetRingtoneService.ERROR"), events);
    }

    private void setRingtone(AudioItem item, int type) throws IOException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // The IntentService is handled synchronously here; idling then delivers its broadcasts to
        // the receiver.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
