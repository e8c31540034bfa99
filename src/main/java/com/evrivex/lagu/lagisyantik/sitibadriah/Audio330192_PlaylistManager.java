/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file with an age
 * check, EXPAND builds a playlist from the current one plus four string-array resources and can
 * then save it, and SAVE writes the current playlist to a file. The static currentPlaylist carries
 * results from one intent to the next, so EXPAND and SAVE rely on an earlier load, expand or
 * setCurrentPlaylist. Each step records a status in a volatile field and in shared preferences,
 * where the static helpers read it, and outcomes go out as broadcasts with filename, status or
 * playlist id extras. CANCEL is acted on in onStartCommand by flagging the instance and cancelling
 * the active loader and expander.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio330192_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives service instances. It is the playlist that EXPAND and SAVE work on,
     * and setCurrentPlaylist and each successful load or expand replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Mirrors the last value passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio330192_PlaylistManager() {
        super("Audio330192_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. Cancel leaves
     * the status to the caller; the other cases record their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before opening, so time spent in open does not add to the
                // file's computed age.
                long now = System.currentTimeMillis();

                this.loader.open(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillisecs = now - this.loader.lastModified;
                // a non-positive maximum age disables the staleness check
                if (maxAgeMillisecs > 0L) {
                    // With the default maximum of one day, 86,400,000 ms, a file last modified 25
                    // hours ago has age 90,000,000 and is STALE; a modification time in the future
                    // gives a negative age, also STALE.
                    if ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // FRESH is recorded only after readPlaylist returns; an IOException thrown by it
                // lands in the catch below instead.
                Playlist p = this.loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                return p;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the stored status rather than an instance field, so any context can query it even when
     * no service instance exists; a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success records SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
     * null or empty filename, or an IOException records ERROR_SAVING and broadcasts ERROR instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader; save ignores CANCEL, and onDestroy skips it while SAVING.
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so a following broadcastError reads the new value; commit writes
     * synchronously, so the stored status is in place before any later broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers record the outcome status before calling;
     * a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Read once into s so both comparisons test the same stored value.
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is the saving store and is left alone; otherwise a pending or
        // running loader is set to CANCEL. The expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
                this.loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            }
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Intents reach here one at a time on the worker thread, so each action runs to the end
        // before the next queued intent starts.
        if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded first; the load then records how it ended.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            // A maximum age of zero or a negative value
            // disables the check.
            long maxAgeMillisecs = intent.getLongExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING even if loadPlaylist had recorded STALE or NOT_FOUND.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
                // or ERROR_LOADING.
                broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before sending, so receivers that call getCurrentPlaylist on
                // PLAYLIST_LOADED see the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
        } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Copied to a local so the null check and all later reads use one playlist even if
            // setCurrentPlaylist replaces the static meanwhile.
            Playlist currPlaylist = currentPlaylist;
            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each id falls back to 0 when its extra is absent; getStringArray needs the id of an
            // existing string-array resource and throws Resources.NotFoundException otherwise.
            int filesResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            // Calling equals on the literal tolerates null, and null counts as non-empty here:
            // with the flag true and no FILENAME extra this is true, and savePlaylist then records
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            } else if (currPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander gets the current playlist's id and name, and below its
                    // description, genre, artist and artwork URL.
                    this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        this.expander.description = currPlaylist.description;
                        this.expander.genre = currPlaylist.genre;
                        this.expander.artist = currPlaylist.artist;
                        this.expander.artworkUrl = currPlaylist.artworkUrl;

                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expanding because a CANCEL on the main thread can cancel the expander
            // while expand runs; this outcome wins over both a null and a built playlist.
            if ((this.expander) != null && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currPlaylist.id);
            } else {
                // EXPANDED is recorded before the broadcast; an optional save afterwards moves the
                // status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, so receivers of PLAYLIST_EXPANDED that call
                    // getCurrentPlaylist get the expanded playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFilename);
                }
            }
        } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.SAVE".equals(action)) {
            // Uses whatever currentPlaylist holds when this intent is handled; if it is null,
            // savePlaylist records ERROR_SAVING and broadcasts ERROR.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME"));
        } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier intent is still being handled; the CANCEL intent still goes to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
