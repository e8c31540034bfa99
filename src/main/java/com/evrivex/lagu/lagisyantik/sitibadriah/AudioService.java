/*
 * Runs one MediaPlayer for the playlist a bound screen hands over. It is driven by start intents
 * (play, pause, stop, next, previous) and by the player's prepared, completion and error
 * callbacks. Every state change goes through setState, which copies it into playlist.playerState
 * and broadcasts it, so screens only need to listen. A fresh player is created for each track and
 * released before the next one, on stop, and on destroy.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed, that very instance, with one MediaPlayer: asset tracks from the
 * playlist's asset folder, the others from their downloaded copy in the audio cache when there is a
 * finished one, else from their URL or file. Screens bind it to read its state and
 * start it with the play, pause, stop, next and previous actions; it keeps the playlist's current
 * index and playerState in step with the track it is on and broadcasts each change. Repeat and
 * shuffle are the playlist's own modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix shared by every action, extra and broadcast string below.
     */
    private static final String P = "com.evrivex.lagu.lagisyantik.sitibadriah.";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    /**
     * The playlist index PLAY starts; -1 or none means the current track, or the first.
     */
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    /**
     * The PlaybackState name.
     */
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";

    /**
     * The offset in ms at which the next track starts while resume-on-start is on; the screens
     * reset both with each playlist they hand over.
     */
    public int resumePosition;
    /**
     * Read by onPrepared: the first track prepared after it is set seeks to resumePosition and
     * clears this flag, so later tracks start at zero.
     */
    private boolean resumeOnStart;
    private Playlist playlist;
    /**
     * The track loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Whether the current track with a URL plays from it rather than from its downloaded copy.
     */
    private boolean streaming;
    private MediaPlayer player;
    /**
     * Starts as Stopped and is changed only through setState, which keeps the playlist and the
     * broadcasts in step.
     */
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, through which screens
        // call the public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
            moveTo(playlist.previous());
        }
        // With NOT_STICKY, a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the MediaPlayer before the service goes away.
        release();
        super.onDestroy();
    }

    /**
     * These return the constants, so code holding only this instance can build start intents for
     * it.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist as it is, or null; the track being played plays on.
     */
    public void setPlaylist(Playlist playlist) {
        // Copies the current state into the new playlist, so its playerState is right from the
        // start; currentItem and the player are left alone.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A prepared track, playing or paused; only then are position and duration known.
     */
    public boolean hasCurrentTrack() {
        return isPlaying() || isPaused();
    }

    /**
     * True while the current track comes from a URL rather than from the app's assets or the cache.
     */
    public boolean isStreaming() {
        // play only sets streaming for tracks that are not assets, so the hasUrl check stops a
        // stale true from an earlier track from counting for an asset.
        return (currentItem != null) && currentItem.hasUrl() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its uri without one; the no_track text while none is loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null title also falls back to the uri.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /**
     * In ms; -1 without a current track.
     */
    public int getPosition() {
        // The player is null while Stopped and not ready while Preparing, so it is only asked in
        // Playing or Paused.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 without a current track.
     */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // Broadcasts the requested position rather than reading it back, because
            // MediaPlayer.seekTo completes asynchronously.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at the index, or the current one for -1. The paused current track resumes;
     * any other track is prepared from the start.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // -1 becomes the playlist's current index, clamped to at least 0; for example, a
            // current index of -1 starts item 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // If the playlist has no item at the index, play returns before the current index or the
        // player is touched.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes only when paused on the same track; in any other case the track restarts from
        // the top, for example PLAY on the track already playing prepares it again.
        if (isPaused() && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the new one is created, so two never play at once. The
        // Preparing state, the new text and the track change are broadcast before loading starts.
        release();
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An empty folder means the uri is already the asset path; for example, folder
                // "songs" and uri "a.mp3" open "songs/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor may be closed once setDataSource returns, so try-with-resources
                // closes it right away.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // FileDownloader moves a download to the cache's path only once it is complete.
                File copy = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
                // When there is no file at the cache path, the track plays from its URL; this flag
                // also feeds isStreaming.
                streaming = !copy.isFile();
                player.setDataSource(streaming ? item.uri : copy.getPath());
            }
            // Prepares asynchronously so URL sources do not block; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * -1, the end of the playlist without repeat, leaves everything as it is.
     */
    private void moveTo(int index) {
        if (index != -1) {
            play(index);
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // stopSelf runs even when already stopped, so STOP also shuts down an idle service; it
        // keeps running while screens are still bound.
        if (!isStopped()) {
            release();
            currentItem = null;
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Broadcasts on every call, even when the state has not changed.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        // Intent filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The saved offset is applied once, to the first track prepared after
        // setResumeOnStart(true).
        if (resumeOnStart) {
            mp.seekTo(resumePosition);
            resumeOnStart = false;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the playlist's repeat mode says, or stops at its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK lets the playlist apply its repeat and shuffle modes; -1 means nothing
        // follows, so the service stops and drops the track.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    /**
     * Stops, then tells the screens which track could not be played.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is built before stop() clears currentItem; built afterwards, it would name
        // the no_track text instead of the track.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
