/*
 * Runs one audio list screen: it shows a playlist, drives a bound playback service and a bound
 * download cache service, and sets tracks as ringtone, notification or alarm sounds. onCreate
 * either builds the playlist from resource arrays or asks a playlist manager service to load or
 * expand it, and the manager's broadcasts hand the result back through a static slot. onStart
 * binds both services and registers receivers for playback, ringtone, playlist and cache
 * broadcasts; onStop saves the playlist and undoes all of it. Once this screen's list is the same
 * as the service's, the two may share one playlist object, shuffle and repeat modes live in shared
 * preferences, and most controls act on the service only when it plays this screen's list. Row
 * context menus lead to a two-step managed dialog for track details, a permission chain for
 * setting sounds, and cache download actions.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar and as TrackListAdapter's item-click and
 * context-menu listener; the row positions it receives are playlist indexes.
 */
public class Audio330203 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the info dialog: captured in onSaveInstanceState while the dialog
     * shows, reapplied by a posted scroll in onPrepareDialog, and reset to 0 whenever new info is
     * filled in.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2; onPrepareDialog hides a section whose string is
     * null or empty, and all six survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showDialog(3) and cleared once a result, a
     * cancel or onDestroy ends the fetch. A non-null value in the saved state tells onCreate that
     * a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * The fetch task in flight, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error; volatile so a write made
     * on another thread is visible to the UI thread that reads it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and a cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * String resource of the app name, -1 until onCreate resolves it; the share texts fall back to
     * it when nothing describes a track.
     */
    int appNameResId;
    /**
     * Background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text written to the title view; saved in the instance state and compared with the
     * no_track string so a stop does not wipe that placeholder.
     */
    private String statusText;
    /**
     * This screen's playlist. After the player connects it may become the very same object the
     * service holds, so index and mode changes made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * When true, the first track starts as soon as both a playlist and the service are present;
     * refreshList or the player connection consumes it.
     */
    private boolean autoPlayPending;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * Refresh action of the options menu; null before the menu exists or when the playlist is not
     * built by the manager.
     */
    private MenuItem refreshItem;
    /**
     * Playback service taken from the binder; null until the connection arrives and again after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Download cache service; null until bound, which is why cache actions fall back to starting
     * the service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheStore cacheStore;
    /**
     * Reconciles cache entries with the playlist in the background; started on each cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Podcast mode, read from preferences each time the screen starts.
     */
    private PodcastMode playerType;
    /**
     * The control views are looked up lazily and cached; onStop drops titleView and seekBar so
     * they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for playback buttons, time labels and the indicators' on state.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators in their off state.
     */
    private int inactiveColor;
    /**
     * Whether the options menu keeps its refresh action; true when the playlist comes from the
     * manager service.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu then
     * starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track resources hold entries the playlist manager must expand; decides between
     * loading through the manager and building the list in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True between the player connection callback and unbinding or disconnection.
     */
    private boolean serviceBound;
    /**
     * Set once bindService has been called for the player; together with serviceBound it keeps
     * onStart and playTrack from binding twice and tells onStop that an unbind is due.
     */
    private boolean bindPending;
    /**
     * Feature switches for the context menu entries and the share action; all start enabled, and
     * both the menu builder and the item handlers check them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * Phase of the blinking elapsed-time label while paused.
     */
    private boolean blinkVisible;
    /**
     * Handler bound to the looper of the thread that builds the activity; track info results are
     * posted through it before any dialog is touched.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; decides whether the parent screen is reachable.
     */
    private static AndromoActivity.ThemeParentResolver navigationChecker = new AndromoActivity.ThemeParentResolver();
    /**
     * Sound request code (1 to 3) and track index carried across permission dialogs and the system
     * settings screen; -1 in both means no request waits.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Redraws seek bar and elapsed time once a second while the service plays; it stops
     * rescheduling itself when playback stops, and setupSeekBar posts it again.
     */
    private Runnable progressUpdater;
    /**
     * Toggles the elapsed-time label's visibility to signal a pause.
     */
    private BlinkController blinker;
    /**
     * Connection to the playback service; reconciles the playlist on connect.
     */
    private ServiceConnection playerConnection;
    /**
     * Connection to the download cache service.
     */
    private ServiceConnection cacheConnection;

    /**
     * Request code and track index use -1 for "nothing pending". Both colors stay equal until
     * applyThemeColors sets them from the theme.
     */
    public Audio330203() {
        appNameResId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PodcastMode.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindPending = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        // On connect, reconciles the playlist with the service, redraws the seek bar and
        // indicators, and plays track 0 if auto-play was requested.
        playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder only holds a reference to the service; get() yields the service
                // itself.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
                serviceBound = true;
                setupSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with a non-empty list that is the same as ours wins: its instance
                    // replaces ours so both share one object and the rows show the service's
                    // state. A non-empty but different service list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setResumeOnStart(false);
                            TrackListAdapter trackListAdapter = (TrackListAdapter) Audio330203.this.recyclerView.getAdapter();
                            if (trackListAdapter != null)
                                trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        // A service with no list, or an empty one, takes this screen's list,
                        // starting from the beginning rather than from a remembered position.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                    }
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators come from the stored modes, not from the service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {
            // On connect, selects this screen's cache file and starts a sync pass over the
            // playlist.
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("Audio330203_cache.dat");
                cacheTask = new CacheSyncTask();
                // The task reaches all state through this reference, so it must be set before
                // execute.
                cacheTask.activity = Audio330203.this;
                cacheTask.execute();
            }

            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                // A lost cache service also drops the cache store.
                cacheStore = null;
            }
        };
        blinker = new BlinkController(new Runnable() {
            // Each tick flips visibility, so one on-off cycle spans two ticks.
            public final void run() {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none; the label then reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // Rescheduling only while playing keeps one update per second and ends the
                        // loop once playback stops or pauses.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }

    /**
     * Builds the analytics event name from the activity type, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types the context menu uses.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(soundType).toString());
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Looks up the view on first use and caches it; a layout without the view makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed-time label that the blinker also toggles.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view is absent, so it can still be saved and
     * compared later.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts the pause blinking; it does nothing before the blinker exists.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the label visible, since the blinker may have left it hidden
     * mid-cycle. Without the label, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the elapsed label, as after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * Plays the row at trackIndex: marks it current locally, hands the playlist to the service and
     * sends the play action with the index. Nothing is sent when the adapter has no item there or
     * the service is not connected yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The adapter's item only validates the index; the service receives the index, not the
        // item.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        } else {
            // The whole list is pushed, so the service plays from this screen's list even if it
            // held another.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnStart(false);
        }
        // The intent targets the service's runtime class with the action it names for play.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        // Dropping the cached title view makes setupSeekBar write the service's now-playing text
        // again.
        this.titleView = null;
        // Not yet bound: bind with the same intent, and the connection callback then draws the
        // seek bar. Already bound: draw it now.
        if (!serviceBound) {
            bindPending = true;
            this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE, and shows toastText as a toast when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffles now, so switching shuffle on reorders the list at once.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when it is another instance than the local list.
            // With no local list it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null)? !servicePlaylist.isSameInstanceAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator and the stored mode follow even with no playlist, so getShuffleMode
        // reports the choice later.
        updateShuffleIndicator(shuffleMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode already sees the new
                // name.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any other mode besides SHUFFLE, reset the shuffle icon and tint it inactive;
     * SHUFFLE only retints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, shows it on the
     * indicator, stores it under REPEAT_MODE and toasts toastText when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons both go to clickListener, which tells them apart
     * by its which argument; dismissing with back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        // The "phone" name is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * This file holds PLAYLIST_MODE and REPEAT_MODE, while the list scroll
     * position is kept in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Binds the playlist to the list: creates the adapter on the first call and otherwise swaps
     * the playlist in, then scrolls to the row saved by savePlaylistState and handles a pending
     * auto-play.
     */
    private void refreshList() {
        TrackListAdapter adapter;
        int listIndex;
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls keep it and only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                this.playlist, R.layout.audio_list_row_audio330203));
        } else {
            adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity and separate from getPrefs; it holds
        // listIndex, which defaults to the top row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||: play when the service is stopped, or when it is paused on
            // another list. Example: paused on this same list, nothing restarts; paused on a
            // different list, track 0 starts.
            if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                playTrack(0);
            }
            // Cleared even when nothing started, so auto-play is tried only once.
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity preferences.
     */
    private void savePlaylistState() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on an empty list; it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write this playlist to its JSON file. The playlist travels
     * through the manager's static slot, so the intent carries only the file name; a
     * PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.SAVE", null, this, Audio330203_PlaylistManager.class);
        saveIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", "Audio330203_playlist.json");
        Audio330203_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillis is passed to the manager as the maximum age of the saved playlist file. Callers
     * pass 0, or DAY_IN_MILLIS (one day).
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent loadIntent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.LOAD", null, this, Audio330203_PlaylistManager.class);
        loadIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", "Audio330203_playlist.json");
        loadIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. An empty shell
     * carrying the id, modes and owner goes through the static slot, the intent names the files,
     * titles, descriptions and types arrays, and the result is saved to the JSON file.
     * PLAYLIST_EXPANDED, or an expanding error, hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio330203_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio330203/playlist_810519_495624_330203";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio330203_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio330203_track_files);
        expandIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio330203_track_titles);
        expandIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio330203_track_descriptions);
        expandIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio330203_track_types);
        expandIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", "Audio330203_playlist.json");
        expandIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Expands the refresh item into its progress view or, with no menu yet, remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any remembered request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of setting a sound on API 23 and up: records the request and asks the user to
     * open the system write-settings screen for this package. OK starts that screen with request
     * code 50, and onActivityResult continues from there; Cancel, other buttons and back clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.evrivex.lagu.lagisyantik.sitibadriah"));
                    Audio330203.this.startActivityForResult(intent, 50);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set at once
     * and the pending request cleared. If not, a rationale dialog or the system prompt follows,
     * and onRequestPermissionsResult finishes under the same code. Codes 1, 2 and 3 stand for
     * ringtone, notification and alarm.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode here, so the
                                // permission result arrives under the same code.
                                ActivityCompat.requestPermissions(Audio330203.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing but still clear the pending request.
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * True when this screen's playlist is the one the service holds; controls and broadcasts act
     * on the service only then.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause in place of play only when the service is playing this screen's list. Example:
     * while another list plays, play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackActive = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playbackActive? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playbackActive? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the seek bar from the service, looking the view up each time since onStop drops
     * it. With this screen's list active, the bar is enabled, its max set to the track duration,
     * both labels filled, the updater scheduled when playing and the drag listener attached;
     * otherwise it is disabled.
     */
    private void setupSeekBar() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration means unknown; the matching label then
                    // shows 0:00.
                    int n = this.audioService.getPosition();
                    String currentPosition;
                    if (n != -1) {
                        this.seekBar.setProgress(n);
                        currentPosition = Audio330203.formatTime(n);
                    } else {
                        this.seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    this.setCurrentTime(currentPosition);
                    n = this.audioService.getDuration();
                    String totalPosition;
                    if (n != -1) {
                        totalPosition = Audio330203.formatTime(n);
                    } else {
                        totalPosition = "0:00";
                    }
                    this.setTotalTime(totalPosition);
                    // Scheduling here restarts the updater that stopped itself when playback
                    // stopped.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags (fromUser) seek, and only on this screen's own playlist. The
                    // elapsed label follows the thumb either way.
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(Audio330203.formatTime(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {}

                    public final void onStopTrackingTouch(SeekBar seekbar) {}
                });
                // The buttons are also set here, so they match the service after any reconnect.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the control bar and indicator buttons.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    // Previous and next go to the service only for the active list; otherwise they
                    // just move this list's current index and redraw the rows, and nothing plays.
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, (this.audioService).getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(audioService.getPauseAction(), null, this, (this.audioService).getClass()));
                    }
                    break;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands this list to the service on each tap and starts at the list's
                        // current index, or 0 with no list, with the resume position reset.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, (this.audioService).getClass());
                        serviceIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
                        this.startService(serviceIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.next:
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, (this.audioService).getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, (this.audioService).getClass()));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; the current mode comes from
                    // preferences.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }
    
    /**
     * String array resource that names the parent activity classes.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio330203_activity_title);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }


    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks SetRingtoneService to install the track at position as the given sound type. A toast
     * refuses it when external storage is not mounted, with no playlist, an invalid index, a live
     * stream, or a ringtone on a device without telephony. The service answers with broadcasts
     * that SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int type) {
        // The "mounted" value is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = (this.playlist.isValidIndex(position)) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without telephony.
                        // Notification and alarm sounds are still allowed.
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 1 to 3 apply ringtone, notification and alarm to the stored track index when the first
     * result is PERMISSION_GRANTED. The pending request is cleared afterwards for every code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen: for an expandable playlist, the ad state is reset and the
     * manager's status decides the refresh. EXPANDED expands again from the resources, and SAVED
     * loads the file if it is under a day old; other statuses leave the playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio330203_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
                return;
            }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the info dialog and saved only while it is showing. Otherwise
     * no offset is saved.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // An unfinished fetch's item is saved, so onCreate can see that a fetch was under way.
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers for service, ringtone, playlist and
     * cache broadcasts, each only if not already done; onStop reverses all of it. The seek bar is
     * then redrawn from whatever service is already connected.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPodcastMode(this);
        // bindPending keeps a second bind from starting while the first is still connecting.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection starts the cache sync task once it arrives.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, intentFilter);
        }
        this.setupSeekBar();
    }

    /**
     * Releases what onStart took, after saving an expandable playlist unless the manager is
     * already saving one.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio330203_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (cacheTask != null) {
            // Cancelling makes the task's loop end early and its result be ignored.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindPending is included, so a bind that is still connecting is also undone.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The blinking stops with the screen; connecting to a paused service starts it again.
        this.stopBlinking();
        // Drops the cached views so the next start looks them up again; a null titleView also lets
        // setupSeekBar rewrite the title.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A backgroundColor of -1 keeps the controls' background; the theme colors are applied
     * either way.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = ((LinearLayout)this.findViewById(R.id.music_controls));
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * Inflates the menu, pins share to the action bar with its icon or removes it, and keeps the
     * refresh item only for a manager-built playlist.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running track info fetch; a cancelled task calls none of its listeners.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // The service is not unbound here, since onStop already did that.
        this.gettingTrackItem = null;
        this.audioService = null;
    }


    /**
     * Options menu actions; items not handled here, including the shuffle items after they apply
     * their mode, go on to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is stored first, so refreshList returns to it after the
                // expansion.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items do nothing without a playlist and pass on to the base class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text plus the
                // current item's uri; else this list's current item as describeItem phrases it;
                // else the app name. Example: now playing "Song" on an item with a url gives the
                // listening_to text for "Song", a space and the uri.
                String trackTitle = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentAudioItem = this.playlist.getCurrentItem();
                    trackTitle = this.describeItem(currentAudioItem);
                }
                String shareText = trackTitle;
                if (trackTitle.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.appNameResId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The mode is applied, then handled stays false, so the base class also sees the
                // item.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, (this.audioService).getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

 
    /**
     * Checks the shuffle and repeat radio items that match the stored modes before the menu shows.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default; the playlist's mode, then the
     * service's, are used only when no preferences object is returned. A stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }


    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Dialog 2 shows track details, and dialog 3 is the progress spinner while those details are
     * fetched. Both are managed dialogs, so onPrepareDialog fills or starts them each time they
     * show.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setCancelable(true)
                     .setView(this.trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         public final void onClick(DialogInterface dialogInterface, int which) {
                             showingTrackInfo = false;
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         public final void onCancel(DialogInterface dialog) {
                             showingTrackInfo = false;
                         }
                     })
                     .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one; with no task running, the dialog is simply
                        // dismissed.
                        if (Audio330203.this.infoTask != null) {
                            Audio330203.this.infoTask.cancel(true);
                            Audio330203.this.infoTask = null;
                            Audio330203.this.gettingTrackItem = null;
                            Audio330203.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields: the title falls back to the no-title text, and
        // each other section shows its heading, divider and text only when its string is
        // non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll has to wait for layout, hence the post; the saved offset is
                        // reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio330203.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata, assets are read through AssetMetadataTask, and
            // anything else goes through MediaMetadataTask. Every path ends by removing dialog 3.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Streams are fetched only when their uri is not the last one that failed.
                    // Example: a failure on stream A stores A in lastBadHtml; asking about A again
                    // shows empty metadata right away, while stream B is still fetched.
                    if (this.isNewBadHtml(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            public void onMetadataReceived(TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            // The task then shows the dialog through onMetadataReceived with empty
                            // metadata.
                            public void onError(String uri, int errorCode) {
                                lastBadHtml = trackItem.uri;
                            }
                        });
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    this.showTrackInfo(trackItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackItem = trackItem;
                // For files, a null result counts as failure and shows the item's own title and
                // description.
                TrackInfoListener trackInfoTaskListener = new TrackInfoListener() {
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if (trackInfo != null) {
                            onTrackInfoReady(trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.year);
                        } else {
                            onTrackInfoFailed();
                        }
                    }

                    // Results are applied through the handler, so the dialog work runs on its
                    // looper: the progress dialog goes, an empty title falls back to the item's
                    // title, the stream section is blanked, and dialog 2 opens scrolled to the
                    // top.
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public void onTrackInfoFailed() {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                };
                // Asset tracks are read from the APK through a file descriptor.
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoTaskListener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = this.playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.infoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read by its uri.
                MediaMetadataTask mediaTask = new MediaMetadataTask(trackInfoTaskListener);
                this.infoTask = mediaTask;
                mediaTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no item to fetch, only the spinner is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null uri other than the last failing one; a null uri gives false, so such an
     * item shows empty metadata without a fetch.
     */
    private boolean isNewBadHtml(String urlStr) {
        boolean badHtml = urlStr != null && !urlStr.equals(this.lastBadHtml);
        return badHtml;
    }

    /**
     * Fills the dialog fields for a stream, or for a file without details. Real metadata, told
     * from the shared empty object by identity, puts the stream title under the item title after a
     * blank line and builds a five-line statistics block: online status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked on both paths, and
     * the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler, since task
     * callbacks call this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers (Audio330203_TrackMetadataCallback, _TrackInfoCallback and
     * _TrackInfoFallback), which fill the fields themselves. showTrackInfo shows as the method above
     * does. resetTrackInfo drops the finished fetch and its item, so a
     * restore does not fetch again, and scrolls the next dialog to the top. updateTrackInfoViews
     * has nothing to do: the showDialog(2) that follows binds the views. dismissTrackInfoProgress
     * removes the progress dialog.
     */
    static void showTrackInfo(Audio330203 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    static void resetTrackInfo(Audio330203 owner) {
        owner.infoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoScrollY = 0;
    }

    static void updateTrackInfoViews(Audio330203 owner) {
    }

    static void dismissTrackInfoProgress(Audio330203 owner) {
        owner.removeDialog(3);
    }

    /**
     * Groups 1 ringtone, 2 notification and 3 alarm double as request codes; 4 is share and 6
     * info. Every item id is the track index, which onContextItemSelected reads back. The ringtone
     * entry also needs telephony, and an invalid position adds no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                // The info entry needs a real item; without one, the header falls back to a
                // generic title.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote tracks that are not live can be kept in the audio cache (groups 11 to 19).
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }


    /**
     * Negative positions, such as a row that is no longer bound, are ignored; any other position
     * plays that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the listening_to text for an item: the title with album, artist and year in
     * parentheses, comma-separated and skipping empty ones, then the uri when the item has one.
     * Example: title "Song", album "A", year "1999" and a url give "Song (A, 1999) " followed by
     * the uri. Without a title, only the uri is used.
     */
    private String describeItem(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                trackTitle = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{trackTitle});
    }

    /**
     * A color of -1 takes the toolbar theme's text color; if that theme attribute is missing, the
     * current activeColor stays. The inactive color is the disabled variant of the active one, or
     * the same color without a toolbar theme. Shuffle and repeat start out inactive until their
     * indicators are updated.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        if ((textView = (TextView)this.findViewById(R.id.track_title)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * True only with the cache service connected, a non-empty uri and an existing file at the path
     * the service gives for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Installs a newly loaded or expanded list in the service while keeping the service's current
     * track. If the service holds a list that neither matches this screen's list nor is the same
     * as the new one, nothing is installed. Otherwise, when the lists do not match, the current
     * index is carried over, and it is re-found by item and then by uri when the old index no
     * longer points at the playing item.
     */
    private void attachToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3, but the reloaded list moved that item to
                    // 5; indexOf finds 5, and the new list's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a list and no early return happened; the new
                // list takes the service's player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Dispatches row context menu choices: the item id is the track index and the group picks the
     * action. An id of -1 goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Setting a sound first needs write-settings access, then storage access;
                        // both paths end in setAsSound.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            Intent shareIntent = null;
                            int messageId;
                            if (this.playlist != null) {
                                // Shares the describeItem text for the chosen row.
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String audioItemTitle = this.describeItem(audioItem);
                                    if (audioItemTitle.length() == 0) {
                                        audioItemTitle = this.getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.appNameResId)});
                                    }
                                    Intent intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", audioItemTitle);
                                    shareIntent = intent;
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 arrive through the default branch. 14, 15 and 11 (once
                        // its download starts) break out to the analytics lines below; the others
                        // return directly.

                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            // Downloads with auto-play: the cache service's
                                            // broadcast carries the AUTOPLAY flag, and
                                            // AudioCacheServiceReceiver then plays the track.
                                            // Without a connection, the cache service is started
                                            // with an intent.
                                            this.cacheService.download(audioItem.uri, false, true);
                                            break;
                                        }
                                        Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY", true);
                                        this.startService(intent);
                                        break;
                                    }
                                }
                                return true;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            // Downloads without auto-play.
                                            this.cacheService.download(audioItem.uri, false, false);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 13: {
                                // Cancelling needs the connected cache service.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 14:
                            case 15:
                                // Play and resume both start the row through playTrack.
                                this.playTrack(itemId);
                                break;
                            case 16: {
                                // Pause acts only when the row is the current track of the list
                                // the service plays; stop below follows the same rule.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setResumeOnStart(false);
                                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, (this.audioService).getClass());
                                    this.startService(serviceIntent);
                                    return true;
                                }
                                return true;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.resumePosition = 0;
                                    this.audioService.setResumeOnStart(false);
                                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, (this.audioService).getClass());
                                    this.startService(serviceIntent);
                                    return true;
                                }
                                return true;
                            }
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean refreshPlaylist = false;
                                    // Rewind: for the playing row the service seeks to 0; for any
                                    // row, with a cache service, the stored cache position becomes
                                    // 0. The rows are redrawn after either.
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.resumePosition = 0;
                                        this.audioService.setResumeOnStart(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        refreshPlaylist = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                                        refreshPlaylist = true;
                                    }
                                    if (refreshPlaylist) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            // Deletes the cached copy, through the connected
                                            // service or by starting it with a DELETE intent.
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI", audioItem.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6 opens the progress dialog, and onPrepareDialog starts the fetch for
                // gettingTrackItem.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.gettingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Loads the content ad into its layout once the base class signals a delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses. If access was granted, a request
        // still pending moves on to the storage permission step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores dialog and status state, then either asks the playlist manager for the list or
     * builds it directly from resource arrays. Theme colors come last, after all controls exist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio330203_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep their own id.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        // Becomes true when the saved state holds an unfinished fetch item.
        boolean restoreShowTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoreShowTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service reports.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play starts off on every creation.
        this.autoPlayPending = false;
        // A load already running is not started again; its broadcast delivers the list.
        if (!Audio330203_PlaylistManager.isLoading(this)) {
            // Tracks that need expanding, judged by their types and files, make the manager build
            // the list; otherwise it is built here in one step.
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio330203_track_types, R.array.Audio330203_track_files);
            if (this.playlistExpandable) {
                // A maximum age of 0 while track info was shown or being fetched; otherwise one
                // day.
                long maxAgeMillis = restoreShowTrackInfo || this.showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                // The refresh action is offered only for lists the manager builds.
                this.needRefreshAction = true;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // Built directly, with the same id, stored modes and owner class that
                // expandPlaylist sets.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio330203/playlist_810519_495624_330203";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio330203_track_files, R.array.Audio330203_track_titles, R.array.Audio330203_track_descriptions, R.array.Audio330203_track_types);
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start during a load, the flags are computed here; after recreation they
            // came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio330203_track_types, R.array.Audio330203_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running shows its spinner.
            if (Audio330203_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys change media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The "window" name is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service plays, returning whether any entry changed so the rows are redrawn. Its activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio330203 activity;

        protected void onCancelled() {
        }

        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one with no changes, leaves the rows as they are.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected Boolean doInBackground(Void ... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The storage and network checks are taken once for the whole pass.
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.canDownload();
                if (this.activity.audioService != null) {
                    boolean playlistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks for cancellation on every row, so onStop ends it between
                    // rows.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.cacheService.isContained(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // An entry marked complete whose file is missing, or while storage is
                            // unavailable, is marked incomplete.
                            if (cacheItem.completed && !(storageAvailable && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.status;
                            // Queued entries start downloading when the network policy allows;
                            // entries still marked playing or streaming that are no longer current
                            // are stopped. Example: the service moved from row 2 to row 4, so row
                            // 2 becomes STOPPED here and row 4 PLAYING below.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row of the active list takes the service's state: STREAMING
                        // or PLAYING while it plays, PAUSED while it is paused; a stopped service
                        // leaves the row unchanged.
                        if (playlistActive && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                this.activity.cacheService.setStatus(uri, this.activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without the playback service, only completion is checked.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (this.activity.cacheService.isContained(uri) && this.activity.cacheService.getItem(uri).completed
                                && !(storageAvailable && this.activity.hasCachedFile(uri))) {
                            this.activity.cacheService.setCompleted(uri, false);
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Receives the cache service's downloaded and already-in-cache broadcasts while the screen is
     * started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }
        
        public void onReceive(Context context, Intent intent) {
            // A track downloaded through group 11 starts playing once it is in the cache.
            if (intent.getBooleanExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI"));
                // A uri that is no longer in the list gives -1 and is ignored.
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Follows the playback service's broadcasts while the screen is started, ignoring every one of
     * them unless this screen's list is the one playing.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action;
            String stateName;
            String text;
            action = intent.getAction();
            if (!Audio330203.this.isPlaylistActive()) {
                return;
            }
            if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.STATE");
                intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
                // Preparing zeroes the bar and shows pause; Stopped zeroes it, shows play and
                // blanks the title unless it holds no_track; Playing redraws the bar, which
                // restarts the updater; Paused starts blinking. The state name must be a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio330203.this.setupSeekBar();
                        Audio330203.this.updatePlayPauseButtons(true);
                        Audio330203.this.stopBlinking();
                        break;
                    case Paused:
                        Audio330203.this.updatePlayPauseButtons(false);
                        Audio330203.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn on every state change so their markers follow the service.
                RecyclerView.Adapter adapter = Audio330203.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio330203.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.SEEK_POSITION", 0);
                    Audio330203.this.seekBar.setProgress(position);
                    Audio330203.this.setCurrentTime(Audio330203.formatTime(position));
                }
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: with the service stopped and the title
                // showing something other than no_track, a new text blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = Audio330203.this.getString(R.string.no_track);
                } else if (Audio330203.this.audioService != null && Audio330203.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio330203.this.statusText != null && !Audio330203.this.statusText.equals(Audio330203.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio330203.this.setStatusText(text);
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.ERROR".equals(action) && (text = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.ERROR_MESSAGE")) != null) {
                Audio330203.this.setStatusText(text);
            }
        }
    }

    /**
     * Handles the playlist manager's results while the screen is started.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            boolean bl = "com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string);
            if (bl) {
                // Decided before the list is replaced: push when the service has no list, or holds
                // one that is the same as the old local list. Example: a service holding another
                // screen's list keeps it.
                boolean pushToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio330203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override those in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio330203.this.attachToService(playlist);
                    Audio330203.this.refreshList();
                    Audio330203.this.updateShuffleIndicator(getShuffleMode());
                    Audio330203.this.updateRepeatIndicator(getRepeatMode());
                    // The list is saved back so the file holds the current modes.
                    Audio330203.this.savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    Audio330203.this.setupSeekBar();
                    if (audioService != null && Audio330203.this.isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio330203.this.startBlinking();
                    }
                }
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string)) {
                // With no list loaded, it is rebuilt from the resources.
                Audio330203.this.expandPlaylist();
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string)) {
                boolean pushToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio330203_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike a load, an expansion is not saved again here, since expandPlaylist
                    // asked the manager to save after expanding.
                    Audio330203.this.attachToService(playlist);
                    Audio330203.this.refreshList();
                    Audio330203.this.updateShuffleIndicator(getShuffleMode());
                    Audio330203.this.updateRepeatIndicator(getRepeatMode());
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when no list came back.
                Audio330203.this.hideRefreshSpinner();
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string)) {
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.ERROR".equals(string) && (string = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS")) != null) {
                // Only an expanding error needs UI work: it hides the spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(string);
                switch (playlistStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio330203.this.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's ringtone-set and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
