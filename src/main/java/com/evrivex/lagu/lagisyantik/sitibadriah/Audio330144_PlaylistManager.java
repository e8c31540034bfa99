/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept in the status field and also written
 * to a private SharedPreferences STATUS entry, which other components read through the static
 * getStatus, isLoading, isExpanding and isSaving helpers. A successfully loaded or expanded
 * playlist goes into the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or
 * setCurrentPlaylist call has to come first. CANCEL is acted on in onStartCommand on the main
 * thread, and onDestroy cancels a running load or expansion.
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

/**
 * An {@link IntentService} subclass for handling asynchronous operations
 * immediately in a service on a separate handler thread.
 */
public class Audio330144_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread. Error and not-loaded broadcasts send its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keep a copy to be able to cancel operations.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    /**
     * Held in a field, like playlistLoader, so that onStartCommand and onDestroy can cancel an
     * expansion that the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared within an instance. LOAD checks it after
     * loading and EXPAND checks it before expanding, and either then reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super is used for the worker thread that runs onHandleIntent.
     */
    public Audio330144_PlaylistManager() {
        super("Audio330144_PlaylistManager");
    }

    /**
     * Static, so it outlives any single service instance. LOAD and EXPAND replace it only on
     * success; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the {@link PlaylistStatus Status} of the {@link Audio330144_PlaylistManager}.
     * @param context context used to read the stored status
     * @return If the status is not known returns {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and key that setStatus writes, so this reads whatever the
        // worker last committed.
        SharedPreferences prefs = context.getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // The stored name is turned back into the enum with valueOf, so it must match a
            // PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (status != null) ? status : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well as saving. For example, a stored EXPANDING makes
        // isLoading, isSaving and isExpanding all return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called after setStatus, so the STATUS extra names the failure kind, such as NOT_FOUND versus
     * CANCELLED_LOADING. The FILENAME and PLAYLIST_ID extras are added only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent b = new Intent();
        b.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(b);
    }

    /**
     * Updates the in-memory field first and then commits synchronously, so by the time this
     * returns, getStatus from any thread sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a busy or pending load or expansion is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // Cancels through the store's cancelMode field, the same way a CANCEL intent
                    // does in onStartCommand.
                    playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Opens the file, checks its age from lastModified, and reads the playlist only when it is
     * fresh. It returns null on cancel, failure, staleness, a missing file or an IO error, and the
     * status set here tells these cases apart.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistStore();
        Playlist result = null;
        if(playlistLoader != null) {
            try {
                // The time is taken before open, so slow opening does not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, fileName);

                // A cancelled open leaves the status at LOADING and returns null. onHandleIntent
                // then sees isCancelled and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Example with the default maxAgeMillis of 86,400,000: a file modified two days
                // ago gives elapsedTime 172,800,000, which marks it STALE. A lastModified later
                // than now gives a negative elapsedTime, which is also stale.
                long elapsedTime = currentTimeMillis - playlistLoader.lastModified;

                // A non-positive maxAgeMillis means that it is never too old.
                boolean isStale = (maxAgeMillis <= 0) ? false : ((elapsedTime < 0) || (elapsedTime > maxAgeMillis));

                if(isStale) {
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    result = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without creating a
     * store.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader so a CANCEL can set its cancelMode. Because the status is
            // already SAVING, onDestroy leaves this save running.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                // SAVED is set before the PLAYLIST_SAVED broadcast goes out, so receivers that
                // call getStatus see the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent b = new Intent();
                b.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_SAVED");
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(b);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        // Dispatches on the action string. Each branch first sets an in-progress status and ends
        // with exactly one outcome broadcast, or two when EXPAND also saves.
        final String action = intent.getAction();
        if("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to one day. A value of zero or
            // less turns off the staleness check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist result = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked before the result. An expander left cancelled by an earlier
            // EXPAND in the same instance also makes this load report CANCELLED_LOADING.
            if(cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if(result == null) {
                Intent b = new Intent();
                b.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", status.name());
                b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(b);
            } else if(result != null) {
                Intent b = new Intent();
                b.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                b.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is assigned before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = result;
                b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(b);
            }
        } else if("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a local snapshot, so a concurrent setCurrentPlaylist does not change the
            // source during expansion.
            Playlist plist = currentPlaylist;
            if(plist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;

            // The four resource IDs default to 0. Resources.getStringArray throws
            // NotFoundException for an ID that does not exist, so callers must supply all four.
            int filesResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descResId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off whatever the flag says. A null name keeps the
            // flag, and savePlaylist then reports ERROR_SAVING.
            boolean saveToFile = (("".equals(saveFileName)) ? false : intent.getBooleanExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            } else if (plist != null) {
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(plist.id, plist.name);
                    if(playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        // Settings not passed to the expander's constructor are copied from the
                        // source playlist before expand and build run.
                        playlistExpander.registerForReloads = plist.registerForReloads;
                        playlistExpander.reloadInterval = plist.reloadInterval;
                        playlistExpander.expiryInterval = plist.expiryInterval;
                        playlistExpander.baseUrl = plist.baseUrl;
                        expandedPlaylist = playlistExpander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancelled expander is reported as CANCELLED_EXPANDING even when build returned a
            // playlist, and currentPlaylist is left unchanged.
            if((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if(expandedPlaylist != null) {
                    Intent b = new Intent();
                    b.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the PLAYLIST_EXPANDED broadcast, which
                    // carries only the id, so receivers fetch the playlist itself through
                    // getCurrentPlaylist.
                    currentPlaylist = expandedPlaylist;
                    b.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(b);
                }
                // The save runs after the expanded broadcast, so the status moves on from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if(saveToFile) {
                    savePlaylist(expandedPlaylist, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plist.id);
            }
        } else if("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds. If no playlist was loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any load or expansion
                // that is still running or pending.
                stopSelf();
            }
        }
        // The intent is still passed to super, so a CANCEL also reaches onHandleIntent, where that
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
