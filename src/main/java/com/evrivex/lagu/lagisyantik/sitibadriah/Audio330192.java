/*
 * Plays a list of tracks through a bound AudioService and offers per-track actions backed by a
 * bound AudioCacheService: ringtone, notification or alarm sound, sharing, downloads and metadata.
 * onCreate either builds the playlist from resource arrays or asks Audio330192_PlaylistManager to
 * load or expand it, and the result arrives by broadcast at PlaylistManagerReceiver. onStart binds
 * both services and registers four receivers, and onStop undoes both; the connection callbacks
 * reconcile this activity's playlist with the service's. Controls and menus become service intents
 * or playlist changes, with shuffle and repeat kept in shared preferences. Showing the progress
 * dialog starts a metadata fetch, and showTrackInfo fills the trackInfo fields and opens the info
 * dialog.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and on controls all arrive in this class.
 */
public class Audio330192 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills whichever of the two is asked for.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ThemeParentResolver parentResolver = new AndromoActivity.ThemeParentResolver();
	private int controlsBackgroundColor;
	/**
	 * Last text given to setStatusText, kept even when the title view is missing so
	 * onSaveInstanceState can carry it and the Stopped handlers can compare it with the no_track
	 * string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created anew on every cache service connection, and cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. setShoutcastTrackInfo fills them for live streams,
	 * onPrepareDialog reads them to show or hide each row, and onSaveInstanceState with onCreate
	 * carries them across recreation; trackInfoScrollY is the dialog's scroll offset, reset to 0
	 * by showTrackInfo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Non-null means a fetch is pending: it is saved as a
	 * parcelable, turns on trackInfoPending in onCreate, and is what onPrepareDialog reads when
	 * the progress dialog is shown.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running metadata task, kept so that cancelling the progress dialog or onDestroy can stop it
	 * with cancel(true).
	 */
	MetadataTask trackInfoTask;
	/**
	 * A uri compared by isDifferentFromLastHtml; when a live track's uri equals it,
	 * onPrepareDialog shows empty metadata at once instead of starting a fetch. It is saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or list update starts track 0 and clears it; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is kept across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for playlists
	 * with expandable tracks.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
	 * clear it, and it is saved in the bundle.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the name resource has not been looked up yet; onCreate fills it once through
	 * AppInfo.
	 */
	int appNameResId = -1;
	/**
	 * A sound request waiting on a permission: type 1, 2 or 3 (ringtone, notification, alarm, the
	 * same numbers as the context menu groups and the permission request codes) and the track
	 * position. -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PodcastMode podcastMode = PodcastMode.STREAM;
	private Toast toast = null;
	/**
	 * Active and inactive tint for the controls; applyControlColors replaces both from the toolbar
	 * theme or from the swatch color.
	 */
	private int controlColor = -536870913;
	private int inactiveControlColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding marks a bindService call
	 * not yet undone, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries and the share action; the menu builders and
	 * onContextItemSelected check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread; showTrackInfo and onPrepareDialog post dialog and
	 * toast work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; serviceRef yields the service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A non-empty service playlist that is not isSameAs this one is left playing
					// untouched; this activity keeps its own list and only the indicators update.
					if (playlist.isSameAs(servicePlaylist)) {
						// Both sides now refer to one object, so later shuffles and index moves
						// made here reach the list the service plays from, and the adapter is
						// pointed at it too.
						playlist = servicePlaylist;
						// Every handover in this class resets resumePosition to 0; this one also
						// turns resume-on-start off, so a start request is not redirected to an
						// older position.
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
				}
				// Reached only when a playlist exists, after the handover above, so track 0 is
				// started on the list the service now holds.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio330192_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio330192.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	// Toggles the elapsed time label while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				TextView view;
				int visibility;
				if (blinkVisible) {
					view = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the bar and elapsed time from the service and posts itself again after 1000 ms while
	 * the service reports playing, so the loop ends on the first run after playback stops. A
	 * position of -1 is passed to the bar unchanged but shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio330192.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share and now-playing text. Title "A", album "B" and year "1999" give "A (B,
	 * 1999)"; title "A" with only artist "C" gives "A (C)". With no title the uri is used, and
	 * otherwise non-asset tracks append their uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one detail exists, in album, artist,
				// year order. Album "B" with artist "C" gives "A (B, C)"; year alone gives "A
				// (1999)"; with no details the title stays "A".
				if (hasAlbum || hasArtist || hasYear) {
					String info = title + " (";
					if (hasAlbum) {
						info = info + album;
						if (hasArtist) {
							info = info + ", " + artist;
						}
						if (hasYear) {
							info = info + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							info = info + year;
						}
					} else {
						info = info + artist;
						if (hasYear) {
							info = info + ", " + year;
						}
					}
					title = info + ")";
				}
				// Tracks for which hasUrl is true get a space and their uri after the title.
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is wrapped in the listening_to format even when text is still empty, as for a
		// null item.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first so the rationale dialog and the permission result can act on it
	 * later. Without storage permission it shows the rationale dialog or requests the permission
	 * with requestType as request code; with it, it calls setSound now and clears the pending
	 * pair.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type is passed as the request code, so
								// onRequestPermissionsResult maps code 1, 2 or 3 back to the sound
								// type.
								ActivityCompat.requestPermissions(Audio330192.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
								return;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		int ringtoneType;
		// Request type 1 maps to the ringtone type and 2 to the notification type; any other value
		// only clears the pending pair.
		switch (requestType) {
			case 1:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setSound(trackIndex, ringtoneType);
				break;
			// Request type 3 maps to the alarm ringtone type, which getRingtoneTypeName also
			// accepts.
			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				setSound(trackIndex, ringtoneType);
				break;
			default:
				break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the playlist saved in Audio330192_playlist.json,
	 * passing maxAgeMillis as its MAX_AGE_MILLISECS extra. The outcome comes back as a broadcast:
	 * PLAYLIST_LOADED installs the playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.LOAD",
				null, this, Audio330192_PlaylistManager.class);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME",
				"Audio330192_playlist.json");
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. Metadata other than the TrackMetadata.empty()
	 * instance, compared by reference, puts a non-empty stream title two line separators below the
	 * track title, for example "Radio", a blank line, then "Song", and builds five lines: online
	 * or offline by non-zero status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void setShoutcastTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so onPrepareDialog hides those rows for streams,
		// while the description still comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and item first, so the progress dialog's cancel handler and
	 * onSaveInstanceState no longer see a pending fetch, then does the dialog work through the
	 * handler: remove the progress dialog, fill the fields, reset the scroll and show the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setShoutcastTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track info helpers call these around the fields they fill. This one drops the finished
	 * fetch and its item, so a restore does not fetch again, and scrolls the next dialog to the top.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to bind ahead: the showDialog(DIALOG_TRACKINFO) that follows binds the views from the
	 * fields in onPrepareDialog.
	 */
	void bindTrackInfoViews() {
	}

	/**
	 * removeDialog drops the managed instance, so the next showDialog(DIALOG_PROGRESS) builds a
	 * fresh one through onCreateDialog.
	 */
	void dismissTrackInfoProgress() {
		removeDialog(DIALOG_PROGRESS);
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the icon and uses the
	 * active tint; the default branch tints and returns on its own.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveControlColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's. The service's list is
	 * shuffled separately only when it is not the same instance as this one, so a shared instance
	 * is shuffled once. The mode name is committed under PLAYLIST_MODE for getShuffleMode, and a
	 * toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstanceAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both ending with the active tint set after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveControlColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, updates the icon and commits the name
	 * under REPEAT_MODE for getRepeatMode; menu callers pass a null message and so get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when playing and the service holds this activity's playlist; otherwise
	 * play is shown, so playback of another list shows the play button here. Both buttons are
	 * looked up lazily and skipped when absent from the layout.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlaylistCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False with no cache service or a null or empty uri; otherwise true when a file exists at the
	 * path the cache service gives for that uri.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * With lastBadHtml null, any non-null url counts as different; a null url never does.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Keeps the pending pair and asks the user to allow system settings changes; OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * picks up, while cancel or back clears the pair.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.evrivex.lagu.lagisyantik.sitibadriah"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping its place. If the service
	 * list matches the current one, only the player state is copied; if it matches neither,
	 * nothing is handed over; a service with no list just receives it. When it isSameAs the new
	 * list, the index carried over is the service list's own if it still points at the service's
	 * current item, else that item's position in the new list by indexOf, then by uri. Example:
	 * item T at position 5 in the new list gives index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is made lazily and reused, so each call replaces the text of the same toast and
	 * shows it again.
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
	 * A color of -1 means none was given: the toolbar theme's primary text color is used, and
	 * without a toolbar theme controlColor keeps its earlier value. The inactive tint is derived
	 * from the control color through that theme, or equals it. Shuffle and repeat get the inactive
	 * tint here; updateModeIndicators later gives the active tint to whichever mode is on.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.controlColor = color;
			}
		} else {
			this.controlColor = color;
		}
		inactiveControlColor = this.controlColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.controlColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.controlColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.controlColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream and, for ringtones, that the device is a phone; each failure
	 * shows a long toast and stops. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setSound(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * The playlist's current index moves even when nothing plays. Playback starts only when the
	 * adapter has a row at index and the service is known: the list is handed over, a play intent
	 * carries TRACK_INDEX, and titleView is cleared because updateSeekBar rereads the now-playing
	 * text only when it is null. Without a bound service it binds with the same intent, and the
	 * connection callback updates the bar.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the alarm, ringtone and notification types and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * The view is looked up lazily and kept; playTrackAt and onStop clear it so a later call looks
	 * it up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist built here with the fixed id, the stored modes and this class as owner
	 * as the manager's current playlist, then asks the manager service, through the application
	 * context, to expand the tracks from the four resource arrays and save the result to
	 * Audio330192_playlist.json. The spinner starts here and stops on PLAYLIST_EXPANDED or an
	 * expansion error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio330192_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio330192/playlist_810519_495624_330192";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio330192_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio330192_track_files);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio330192_track_titles);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio330192_track_descriptions);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio330192_track_types);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME",
				"Audio330192_playlist.json");
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListState, 0 if none. A pending autoplay starts track 0 only when the
	 * service is stopped, or paused on another playlist, and the flag is cleared either way.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio330192));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (autoPlayPending && playlist != null && audioService != null) {
			boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A fixed file name, unlike getPreferences, whose file is per activity class; the modes live
	 * here while the list position uses getPreferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, OFF if none; valueOf throws on a name that is no RepeatMode. The
	 * fallbacks to the playlist, the service and then OFF run only when no preferences object
	 * comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
	 * and current index when a playlist exists; updateTrackList restores the row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist isSameAs this activity's; controls, the seek bar and
	 * AudioServiceReceiver check it before acting on the service.
	 */
	private boolean isServicePlaylistCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Makes the label visible again, so stopping in mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime grant for this, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * No telephony manager counts as a phone; only PHONE_TYPE_NONE rules a device out, which hides
	 * the ringtone entry and blocks ringtone setting.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise sets
	 * progressStartPending so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			pending = false;
		} else {
			pending = true;
		}
		progressStartPending = pending;
	}

	/**
	 * Zeroes the bar and the elapsed label, looking the bar up when onStop had cleared it.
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
	 * Also drops a pending start so a later menu creation does not show the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressStartPending = false;
	}

	/**
	 * Looks the bar up again on each call, since onStop clears it. The bar is enabled only while
	 * the service plays this activity's playlist: max is the duration, progress and times come
	 * from the service with -1 shown as "0:00", and progressUpdater is scheduled when playing.
	 * Otherwise it is disabled and the play and pause buttons are left as they are.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isServicePlaylistCurrent()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String elapsed;
					if (position != -1) {
						this.seekBar.setProgress(position);
						elapsed = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						elapsed = "0:00";
					}
					setCurrentTime(elapsed);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// User drags seek the service only when it holds this playlist, but the
						// elapsed label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isServicePlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
		}
	}

	/**
	 * Publishes this activity's playlist to the manager before starting the SAVE request for
	 * Audio330192_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.action.SAVE",
				null, this, Audio330192_PlaylistManager.class);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME",
				"Audio330192_playlist.json");
		Audio330192_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote tracks that are not live can be kept in the audio cache (groups 11 to 19).
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio330192_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isServicePlaylistCurrent()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isServicePlaylistCurrent()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean positionReset = false;
				menuGroup: switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(1, itemId);
								return true;
							}
							requestWriteSettings(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, itemId);
								return true;
							}
							requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, itemId);
								return true;
							}
							requestWriteSettings(3, itemId);
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem selected = playlist.getItem(itemId);
								if (selected != null) {
									String text = buildNowPlayingText(selected);
									String shareText = text.length() == 0
											? getString(R.string.listening_to, AppInfo.getName(this, appNameResId)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						Intent serviceIntent;
						switch (groupId) {
							case 11:
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
										if (cacheService != null) {
											// The last flag matches the AUTOPLAY extra of the
											// intent fallback; AudioCacheServiceReceiver plays
											// tracks whose broadcast carries it.
											cacheService.download(selected.uri, false, true);
											break;
										}
										Intent downloadIntent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI",
												selected.uri);
										downloadIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY",
												true);
										startService(downloadIntent);
										break;
									}
								}
								break menuGroup;
							case 12:
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.download(selected.uri, false, false);
											return true;
										}
										serviceIntent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI",
												selected.uri);
										serviceIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY",
												false);
										startService(serviceIntent);
										return true;
									}
								}
								break menuGroup;
							case 13:
								if (playlist != null && cacheService != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null) {
										cacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break menuGroup;
							case 14:
							// Play and resume both start the track from the list through
							// playTrackAt.
							case 15:
								playTrackAt(itemId);
								break;
							case 16:
								// Pause and stop act only on the row that is the current track of
								// the service's playlist, zeroing the resume position and turning
								// resume-on-start off first.
								if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.resumePosition = 0;
									audioService.setResumeOnStart(false);
									serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(serviceIntent);
									return true;
								}
								break menuGroup;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.resumePosition = 0;
									audioService.setResumeOnStart(false);
									serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(serviceIntent);
									return true;
								}
								break menuGroup;
							// Rewind on the current track seeks the service to 0 and zeroes the
							// cached position; on any other row only the cached position is
							// zeroed, which needs the cache service. The list is redrawn after
							// either.
							case 18:
								if (audioService != null && playlist != null) {
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.resumePosition = 0;
										audioService.setResumeOnStart(false);
										audioService.seekTo(0);
										if (cacheService != null) {
											cacheService.setPosition(playlist.getUri(itemId), 0);
										}
										positionReset = true;
									} else if (cacheService != null) {
										cacheService.setPosition(playlist.getUri(itemId), 0);
										positionReset = true;
									}
									if (positionReset) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroup;
							case 19:
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null) {
										if (cacheService != null) {
											cacheService.deleteCachedFile(selected.uri);
											return true;
										}
										serviceIntent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI",
												selected.uri);
										startService(serviceIntent);
										return true;
									}
								}
								break menuGroup;
							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					gettingTrackItem = selected;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio330192_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Restored before the playlist is obtained, because the age chosen for loadPlaylist
			// below depends on showingTrackInfo and trackInfoPending.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		autoPlayPending = false;
		// While the manager is neither loading nor expanding, an expandable playlist is loaded
		// through the service and arrives later by the PLAYLIST_LOADED broadcast. A fixed one is
		// built right here from the resource arrays.
		if (!Audio330192_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio330192_track_types,
					R.array.Audio330192_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio330192/playlist_810519_495624_330192";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio330192_track_files,
						R.array.Audio330192_track_titles,
						R.array.Audio330192_track_descriptions,
						R.array.Audio330192_track_types);
				tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updateTrackList();
			}
		} else {
			// While the manager is busy the playlist arrives only by broadcast. On a fresh start
			// the expandable flags are computed here, since no saved state supplies them, and an
			// expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio330192_track_types,
						R.array.Audio330192_track_files);
			}
			if (Audio330192_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the toolbar theme's color until onToolbarSwatchReady supplies one.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACKINFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling always closes it; any fetch task is stopped and dropped too.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout onCreate used.
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getName(this, appNameResId)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			if (this.showingTrackInfo && trackInfoView != null) {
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_PROGRESS) {
			// Live streams get stream metadata through MetadataFetchTask unless their uri equals
			// lastBadHtml, in which case empty metadata is shown at once. Other tracks use
			// TrackInfoCallback: assets are read through a file descriptor, others by uri with
			// MediaMetadataTask. No item posts an ErrorToastTask.
			AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						gettingTrackItem = item;
						TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				gettingTrackItem = item;
				TrackInfoCallback callback = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// Joins the playlist folder and the file name: folder "audio" with "a.mp3"
						// gives "audio/a.mp3"; a null or empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				MediaMetadataTask mediaTask = new MediaMetadataTask(callback);
				trackInfoTask = mediaTask;
				mediaTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new ErrorToastTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int trackIndex;
		int ringtoneType;
		switch (requestCode) {
			case 1:
				// On a grant, the pending index saved earlier selects
				// the track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = this.pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setSound(trackIndex, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = this.pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setSound(trackIndex, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					trackIndex = this.pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setSound(trackIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio330192_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only captured and saved while the info dialog is open. Otherwise no
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		podcastMode = PodcastPreferences.getPodcastMode(this);
		// Both flags are checked so a bind already in flight is not started twice. It binds with
		// auto-create, so binding starts the service if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound is set only once the connection arrives.
		if (!cacheServiceBound) {
			bindService(new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.STATE_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.POSITION_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.TRACK_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			// The receivers registered here are unregistered in onStop and rebuilt on the
			// next onStart.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio330192_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The blinking stops with the screen; connecting to a paused service starts it again.
		stopBlinking();
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evrivex.lagu.lagisyantik.sitibadriah.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Installs the playlist from the manager's LOADED and EXPANDED broadcasts. Both keep the
		 * repeat and shuffle modes stored in preferences over the ones in the received list, then
		 * sync the service and redraw the list and indicators. A LOADED list is saved again and an
		 * EXPANDED one stops the spinner, while NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			// updateService stays true only when the service is known and holds no playlist or one
			// that isSameAs this activity's; this also keeps the later setPlaylist from running
			// with no service.
			boolean updateService = true;
			if (loaded) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio330192_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isServicePlaylistCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio330192_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			// SAVED is ignored here. An ERROR's STATUS extra must name a PlaylistStatus, and
			// only an expansion error stops the refresh spinner.
			if (!"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.evrivex.lagu.lagisyantik.sitibadriah.Audio330192.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles both DOWNLOADED and ALREADY_IN_CACHE; the track is found by its uri, and a uri
		 * not in the playlist is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track downloaded through group 11 starts playing once it is in the cache.
			if (intent.getBooleanExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY", false) && playlist != null) {
				int index = playlist.indexOfUri(intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores broadcasts unless isServicePlaylistCurrent holds. STATE_CHANGED updates the
		 * buttons, blink and bar and then redraws the list rows; POSITION_CHANGED moves the bar;
		 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title;
		 * TRACK_CHANGED changes nothing here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.STATE");
				intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
				// A STATE_CHANGED broadcast must carry a STATE extra naming an
				// AudioService.PlaybackState, since valueOf rejects any other value.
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
						// A title other than no_track is blanked, so the stopped player shows no
						// track name.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. A non-empty text arriving while the
				// service is stopped is blanked, unless the title currently shows no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setStatusText(nowPlaying);
				return;
			}
			if (!"com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.TRACK_CHANGED".equals(action)
					&& "com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache entries in line with the playlist and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; doInBackground reads the activity's playlist
		 * and services through it on the background thread.
		 */
		Audio330192 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist trackList = activity.playlist;
			boolean changed = false;
			if (trackList != null && activity.cacheService != null) {
				boolean cachingEnabled = NetworkPolicy.isStorageAvailable();
				boolean autoDownload = NetworkPolicy.canDownload();
				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), and since
					// isServicePlaylist is false the status update below does not run.
					AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (activity.cacheService.isContained(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The downloaded flag is dropped when the storage is unavailable or
								// the cached file no longer exists.
								if (cacheItem.completed && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setCompleted(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.status;
								// Queued entries are downloaded only while downloading is possible,
								// and only for remote tracks that are not live.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isServicePlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache status.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.isContained(uri) && activity.cacheService.getItem(uri).completed
									&& !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setCompleted(uri, false);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Reports whether any cache entry was changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
