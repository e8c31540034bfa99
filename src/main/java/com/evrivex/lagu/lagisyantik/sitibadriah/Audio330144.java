/*
 * Shows one playlist with play controls and drives playback through AudioService, which it binds
 * in onStart and unbinds in onStop together with AudioCacheService and four broadcast receivers.
 * The playlist is built from resource arrays or, when it holds expandable tracks, loaded or
 * expanded by Audio330144_PlaylistManager, whose broadcasts hand it back. When activity and
 * service hold the same list they share one Playlist object. Service broadcasts update the seek
 * bar, buttons and title only while the service plays this list. Track info and sound settings go
 * through dialogs, background tasks and permission requests whose pending state survives restarts.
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
 * A playlist screen: the Audio330144 playlist with the music controls, played through AudioService,
 * with the track context menu (track info, ringtone, notification and alarm sound, share) and the
 * options menu (shuffle, repeat, share, refresh of an expandable playlist).
 */
public class Audio330144 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
	 * it or starts its work.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isReachable looks only at the activity passed to it.
	 */
	private static AndromoActivity.ThemeParentResolver parentResolver = new AndromoActivity.ThemeParentResolver();
	private int controlsBackgroundColor;
	/**
	 * Last text put in the title view; saved across restarts and compared with the no_track string
	 * when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection until onStop or a disconnect; onStop unbinds only when it is
	 * set.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and applied by
	 * bindTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the track-info dialog; a null or empty section is hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved in the instance state so a restarted screen starts
	 * the fetch again.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running fetch; cancelled when the progress dialog is cancelled or the screen is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A live item with this uri gets empty statistics without a fetch; saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays hold expandable tracks; then the list comes from the manager,
	 * the refresh item shows and onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays as soon as both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the screen is kept for a configuration change and set back to false in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item whose expanded action view serves as the progress indicator; null before the
	 * menu exists or when it has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress start requested before the menu existed; onCreateOptionsMenu applies
	 * it.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the menu; saved so a restore keeps it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's list; when the service holds the same playlist this field points at the
	 * service's own instance.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate reads the label resource id.
	 */
	int appNameResId = -1;
	/**
	 * Sound request waiting for a permission, as type 1 ringtone, 2 notification, 3 alarm, with
	 * its track index; both go back to -1 when the request ends.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PodcastMode podcastMode = PodcastMode.STREAM;
	/**
	 * One toast is reused so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint of the active controls, replaced by applyControlColors.
	 */
	private int controlColor = -536870913;
	/**
	 * Tint of shuffle and repeat while they are off.
	 */
	private int inactiveControlColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Covers the time between bindService and the connection, so onStart does not bind twice and
	 * onStop also unbinds a pending binding.
	 */
	private boolean serviceBinding = false;
	/**
	 * Decide which context menu entries appear and which selections are acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the next blink tick applies.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The activity adopts the service's playlist when it is the same one, else hands the
			// service its own.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service restarts the blinking elapsed time, which onStop had stopped.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service list is replaced by the screen's list; a different
				// non-empty one is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance shares the current index and state; the
						// adapter is switched to it as well.
						playlist = servicePlaylist;
						// Clears the service's resume position and turns off resume on start.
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
				// A pending auto-play waits for both the playlist and the service.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators follow the stored preferences, which fall back to the list or service
			// modes only without preferences.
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
			// The cast expects the cache service's binder to be a ServiceBinder.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Selects this playlist's cache file before syncing, so lookups concern this screen's
			// tracks.
			cacheService.switchCache("Audio330144_cache.dat");
			// A new sync runs on every connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio330144.this;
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
				// blinkVisible flips on every tick, so the label shows and hides in turn;
				// stopBlinking forces it visible at the end.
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

	// Ticks once a second while the service plays; updateSeekBar restarts it.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar gets -1 and the label 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reposting only while playing ends the ticks when playback pauses or stops;
					// updateSeekBar starts them again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio330144.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Title "A", album "B" and year "1999" give "A (B, 1999)"; non-asset tracks append their uri.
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
				// Details are added only when at least one exists: artist "C" without album gives
				// "A (C, 1999)", year alone gives "A (1999)".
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
				// Tracks with a url append their uri after one space.
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the uri alone is used; with neither the text stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text always ends up inside the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Request type 1 is the ringtone, 2 the notification sound, 3 the alarm (the alarm ringtone type); the
	 * request code equals the request type.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		// Stored first so the rationale dialog and the permission result can find the request.
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		// Without storage permission the sound is set later in onRequestPermissionsResult; the
		// request code is the request type.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale shows only when the system asks for one; OK requests the permission,
			// cancel or dismiss drops the request.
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
								ActivityCompat.requestPermissions(Audio330144.this,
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
		switch (requestType) {
			case 1:
				// With the permission held the sound is set at once and the pending request
				// cleared below.
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				setSound(trackIndex, ringtoneType);
				break;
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

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles; maxAgeMillis bounds the age of the saved file it
		// accepts.
		Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.LOAD",
				null, this, Audio330144_PlaylistManager.class);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME",
				"Audio330144_playlist.json");
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setShoutcastTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// TrackMetadata.empty() is compared by identity; that instance means no statistics, so the
		// title is the item title alone and the statistics section hides.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title goes under the item title after a blank line.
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
		// Streams show no tags; clearing them hides those sections in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The four static members below are what the track-info helpers call.

	/**
	 * Shows the stream statistics. The dialog calls are posted to the handler, so they run on the
	 * activity's thread whichever thread delivered the metadata.
	 */
	static void showTrackInfo(final Audio330144 activity, final AudioItem item, final TrackMetadata metadata) {
		// Cleared at once on the calling thread, so a save from now on no longer makes a restored
		// screen fetch again.
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		if (activity.handler != null) {
			activity.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing rather than dismissing makes the next showDialog create a fresh
					// progress dialog.
					activity.removeDialog(DIALOG_PROGRESS);
					activity.setShoutcastTrackInfo(item, metadata);
					// A new dialog starts at the top; bindTrackInfoViews scrolls to this offset.
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which binds the views because
					// showingTrackInfo is already true.
					activity.showDialog(DIALOG_TRACKINFO);
					activity.isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the fetch before new track info is filled in: a saved item would fetch again after a
	 * restore, and a new dialog starts at the top.
	 */
	static void clearTrackInfo(Audio330144 activity) {
		activity.trackInfoTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Binds the track info to the dialog's views; each section is shown only when its text is
	 * non-empty.
	 */
	static void bindTrackInfoViews(final Audio330144 activity) {
		// Null until onCreateDialog has inflated the track-info layout.
		View view = activity.trackInfoView;
		if (view == null) {
			return;
		}
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		if (titleText != null) {
			// A null or empty title shows the track_has_no_title text instead.
			titleText.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle
					: activity.getString(R.string.track_has_no_title));
		}
		View artistHeading = view.findViewById(R.id.artist_heading);
		View artistLine = view.findViewById(R.id.artist_line);
		TextView artistText = (TextView) view.findViewById(R.id.artist_text);
		// Each section has a heading, a rule line and a text; the three are shown or hidden
		// together.
		if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(activity.trackInfoArtist);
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
		View albumHeading = view.findViewById(R.id.album_heading);
		View albumLine = view.findViewById(R.id.album_line);
		TextView albumText = (TextView) view.findViewById(R.id.album_text);
		if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (albumText != null) {
				albumText.setText(activity.trackInfoAlbum);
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
		View yearHeading = view.findViewById(R.id.year_heading);
		View yearLine = view.findViewById(R.id.year_line);
		TextView yearText = (TextView) view.findViewById(R.id.year_text);
		if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (yearText != null) {
				yearText.setText(activity.trackInfoYear);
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
		View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
		View shoutcastLine = view.findViewById(R.id.shoutcast_line);
		TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
		if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) {
				shoutcastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutcastLine != null) {
				shoutcastLine.setVisibility(View.VISIBLE);
			}
			if (shoutcastText != null) {
				shoutcastText.setText(activity.trackInfoShoutcast);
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
		View descriptionHeading = view.findViewById(R.id.description_heading);
		View descriptionLine = view.findViewById(R.id.description_line);
		TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
		if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (descriptionText != null) {
				descriptionText.setText(activity.trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the new text has been laid out.
				final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, activity.trackInfoScrollY);
						}
					});
				}
				// The saved offset is applied only when a description is shown.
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
	}

	static void dismissTrackInfoProgress(Audio330144 activity) {
		activity.removeDialog(DIALOG_PROGRESS);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL dims the icon and SHUFFLE tints it active; any other mode dims it too.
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

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles now; SEQUENTIAL only changes the mode.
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
			// When both fields hold the same instance it was shuffled above, so it is not shuffled
			// twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstanceAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name; getShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain icon, OFF
			// dimmed.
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

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service gets the mode whichever list it plays; the local list and the stored
			// preference follow.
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

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while the service plays this screen's list; another list playing leaves
		// Play visible.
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

	private boolean isCachedFileAvailable(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing cached file for
		// it.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private boolean isDifferentFromLastHtml(String url) {
		// A null uri counts as not different.
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private void requestWriteSettings(int requestType, int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		// Opens the system write-settings screen for this package once the user agrees;
		// onActivityResult picks up request code 50 and retries the pending sound.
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
	 * Hands a newly loaded or expanded playlist to the service, keeping the track it is on; a service
	 * playing another playlist keeps its own.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service list no longer matches the screen's list, it is replaced only
				// if it is the same playlist as the new one, with its current track carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept only if it still points at the service's current
					// item; otherwise that item is searched by identity, then by uri, so a track
					// at 3 before and 5 after expansion gives 5.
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
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new list.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no list; its resume position is reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// Created once with empty text; later calls only change the text.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyControlColors(int color) {
		// -1 means no colour was given: the toolbar theme's primary text colour is used, and
		// without a toolbar theme controlColor keeps its last value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.controlColor = color;
			}
		} else {
			this.controlColor = color;
		}
		// Inactive falls back to the active colour unless the toolbar theme supplies a derived
		// inactive colour.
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
		// Shuffle and repeat start dimmed here; the indicator updates tint them for their mode.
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

	private void setSound(int trackIndex, int ringtoneType) {
		// Sounds need mounted external storage; otherwise a toast names the sound type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams are refused with a toast naming the sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs a phone radio; notification and alarm sounds are allowed on
					// any device.
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work and answers with RINGTONE_SET or ERROR
					// broadcasts.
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

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The current index is set even when playback cannot start.
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// Playback starts only for an existing row with a connected service.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next seek-bar update puts the service's now-playing text in the
			// title.
			titleView = null;
			// The play intent doubles as the bind intent when no binding exists;
			// onServiceConnected then updates the seek bar.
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

	private static String getAnalyticsEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Alarm, ringtone and notification each map to their string; any other type throws
		// IllegalArgumentException.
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

	private void setStatusText(String text) {
		// Kept even without a view so it can be saved and restored.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio330144_PlaylistManager.class);
		// A fresh list with the current modes is placed in the manager, which fills it from the
		// resource arrays, saves it and broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio330144/playlist_810519_495624_330144";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager takes the playlist from this static holder, not from the intent.
		Audio330144_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio330144_track_files);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio330144_track_titles);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio330144_track_descriptions);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio330144_track_types);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME",
				"Audio330144_playlist.json");
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshProgress();
	}

	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later lists only replace its data.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio330144));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Position saved by saveListState; 0 on a first start.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (autoPlayPending && playlist != null && audioService != null) {
			boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
			// Auto-play starts only if the service is stopped, or paused on another list.
			if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			// valueOf throws IllegalArgumentException for a stored name that is no mode.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		// Null only without preferences; then the list, the service, then OFF decide.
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

	private void saveListState() {
		if (layoutManager != null) {
			// -1 when no row is fully visible, as with an empty list; stored as 0.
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
						// Stored in this activity's own preferences next to listIndex.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isServicePlaylistCurrent() {
		// True when the service plays this screen's list; most control updates depend on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			// Leaves the label visible so it never stays hidden after blinking.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings grant comes with the installation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshProgress() {
		boolean pending;
		// Without the menu item the start is recorded and onCreateOptionsMenu applies it.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			pending = false;
		} else {
			pending = true;
		}
		progressStartPending = pending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressStartPending = false;
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop clears the field.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is enabled only while the service holds this screen's list.
			if (audioService != null && isServicePlaylistCurrent()) {
				this.seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The bar's range is the track duration and its progress the position.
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
					// Starts the one-second ticks of progressUpdater.
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Set anew on each call; only moves by the user seek, and only on this screen's
				// list.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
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

	private void savePlaylist() {
		Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.action.SAVE",
				null, this, Audio330144_PlaylistManager.class);
		intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME",
				"Audio330144_playlist.json");
		// The manager takes the playlist from this static holder when the SAVE intent arrives.
		Audio330144_PlaylistManager.setCurrentPlaylist(playlist);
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
		// Negative positions mean no row and are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Nothing is added for a position outside the list.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio.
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
		return getString(R.string.Audio330144_activity_title);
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
		// Parent screens come from a resource array that AndromoActivity tries in order.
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
		// After the write-settings grant the pending sound still passes the storage permission
		// step; without the grant it is dropped.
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
					// Play hands the screen's list to the service and starts at its current index,
					// or 0 without a list.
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
					// Prev and Next drive the service when it plays this list; otherwise they only
					// move the local current index and redraw the rows.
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
					// Toggles between the two shuffle modes with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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

	/**
	 * The item id is the track position and the group the action: 1 ringtone, 2 notification sound,
	 * 3 alarm, 4 share, 6 track info, 11 to 19 the cache actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 goes straight to the superclass.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			// Group 6 is track info, handled in the else branch below.
			if (groupId != 6) {
				Intent intent = null;
				boolean positionReset = false;
				menuGroup: switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// Each sound needs the write-settings grant first, then storage
							// permission; group 2 without the grant opens settings and later
							// retries with type 2.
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
											// With the cache bound the download starts directly;
											// otherwise an intent starts the cache service with
											// the same uri and auto-play flag.
											cacheService.download(selected.uri, false, true);
											// This break leaves only the inner switch, so the
											// selection ends handled after the analytics calls
											// below.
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
								// break menuGroup leaves both switches and ends in the final
								// return true.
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
							// Play and resume both start the track through playTrackAt.
							case 14:
							case 15:
								playTrackAt(itemId);
								break;
							case 16:
								// Pause and stop act only on the current track of the list the
								// service plays.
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
							case 18:
								// Rewind resets the service position for the playing track and the
								// cached position for any track; the rows redraw only if something
								// was reset.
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
								// Unknown groups go to the superclass.
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (playlist != null) {
				// The progress dialog is shown and onPrepareDialog starts the fetch for
				// gettingTrackItem.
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
		// The base class sets the layout, toolbar and Up before any view is looked up here.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio330144_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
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
		// audio_main must contain the recycler view; the calls below use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A saved item means a fetch was running, so the restored screen starts it again
			// through the dialog.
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
		// An expandable playlist comes from the manager (PLAYLIST_LOADED); a fixed one is built from
		// the resource arrays. A saved playlist may be 24 hours old, or any age while track info is
		// being restored.
		if (!Audio330144_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio330144_track_types,
					R.array.Audio330144_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The manager's answer arrives by broadcast and fills the list.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio330144/playlist_810519_495624_330144";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio330144_track_files,
						R.array.Audio330144_track_titles,
						R.array.Audio330144_track_descriptions,
						R.array.Audio330144_track_types);
				tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updateTrackList();
			}
		} else {
			// The manager is still working and will broadcast its result; the flags are recomputed
			// only on a fresh start, since a restore already holds them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio330144_track_types,
						R.array.Audio330144_track_files);
			}
			// An expansion in progress shows the refresh progress again.
			if (Audio330144_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the ad now; onDelayedAdLoad loads it again three seconds later.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Tints the controls from the toolbar theme; onToolbarSwatchReady applies the colours
		// again after onPostCreate.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACKINFO:
				// Kept so bindTrackInfoViews and onSaveInstanceState can reach its views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps later prepares from binding and a restore from
						// reopening the dialog.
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
						// Cancelling matters only while a fetch runs; without one the dialog is
						// just dismissed.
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
				// The share item is forced onto the action bar with its icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Only an expandable list keeps refresh; a pending progress start is applied now that the
		// item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base adds the About item after these.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again when the base's delayed load fires.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running track-info fetch and drops the service reference.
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
				// Only shows a toast here.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// Saves the scroll position before the list is rebuilt.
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
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the current uri for url tracks; without a service track the
				// local current item is used, and with nothing the app name.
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
				// Shuffle items return not handled, so the base also sees them; it acts only on Up
				// and About.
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
		// Scroll position, player state and current track are saved each time the screen leaves
		// the foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			if (this.showingTrackInfo) {
				bindTrackInfoViews(this);
			}
		} else if (id == DIALOG_PROGRESS) {
			// Preparing the progress dialog starts the fetch: statistics for live streams, tags for the
			// rest.
			AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live uri whose statistics fetch failed last time shows empty statistics without a
					// fetch.
					if (isDifferentFromLastHtml(item.uri)) {
						gettingTrackItem = item;
						Audio330144_TrackMetadataCallback callback = new Audio330144_TrackMetadataCallback(this, item);
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
						// Set before execute so cancelling the progress dialog can reach the task.
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(this, item, TrackMetadata.empty());
					return;
				}
				gettingTrackItem = item;
				Audio330144_TrackInfoCallback callback = new Audio330144_TrackInfoCallback(this, item);
				// Assets open inside the playlist folder when it has one: folder "a" and uri
				// "b.mp3" open "a/b.mp3".
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio330144_TrackInfoFallback(this, item));
						}
						return;
					}
				}
				// Other tracks are read by uri.
				MediaMetadataTask mediaTask = new MediaMetadataTask(callback);
				trackInfoTask = mediaTask;
				mediaTask.execute(new String[]{item.uri});
				return;
			}
			// No item to fetch: an error toast is posted.
			if (handler != null) {
				handler.post(new Audio330144_ErrorToastTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored mode each time the menu opens.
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
		// Request codes are the types set in setSoundWithPermission; a denial just drops the
		// request.
		switch (requestCode) {
			case 1:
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
		// The pending request ends whether or not the permission was granted.
		pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable list is rebuilt from the manager's last status: EXPANDED expands again,
		// SAVED reloads a saved file up to a day old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio330144_PlaylistManager.getStatus(this);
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
		// The pending item makes a restored screen start the fetch again.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without an open dialog no offset is saved, so a restore starts at 0.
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
		// serviceBinding keeps a second bind from starting while the first is pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the connection then adopts or
			// supplies the playlist.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered once per start and unregistered in onStop, so broadcasts reach
		// the screen only between the two.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.STATE_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.POSITION_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.TRACK_CHANGED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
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
			IntentFilter filter = new IntentFilter("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.ERROR");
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
		// Shows the state of an already connected service at once.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved when the screen stops, unless the manager is already saving.
		if (playlistExpandable && !Audio330144_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync reads activity fields in the background, so it is cancelled before the services
		// are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds a pending binding too, so no connection callback arrives after the stop.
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
		// Both are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 leaves the control bar's background unchanged.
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
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// The service keeps its own list when it plays a different one; updateService is
				// then false.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The loaded list takes the stored shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio330144_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateModeIndicators();
					// Saves the loaded list again through the manager.
					savePlaylist();
					if (updateService) {
						// updateService stays true only with a service, so audioService is
						// non-null here.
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
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list to load, so it is built by expanding.
				expandPlaylist();
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio330144_PlaylistManager.getCurrentPlaylist();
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
			// PLAYLIST_SAVED needs no action; of the error statuses only ERROR_EXPANDING changes
			// the screen.
			if (!"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.evrivex.lagu.lagisyantik.sitibadriah.Audio330144.PlaylistManager.broadcast.ERROR"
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
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track downloaded through group 11 starts playing once it is in the cache.
			if (intent.getBooleanExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY", false) && playlist != null) {
				// A uri not in this list gives -1 and nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI"));
				if (index != -1) {
					playTrackAt(index);
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another list are ignored, so the controls follow only this screen's
			// playlist.
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.STATE");
				intent.getIntExtra("com.evrivex.lagu.lagisyantik.sitibadriah.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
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
						// Stopped clears the title unless it already shows no_track.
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
				// Rows redraw on every state change so they follow the playback state.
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
				// An empty text becomes no_track; a text arriving while stopped blanks the title
				// unless it shows no_track.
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
			// TRACK_CHANGED needs no action; ERROR puts its message in the title.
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
		 * Set before execute; the task reads and writes cache state through it.
		 */
		Audio330144 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist trackList = activity.playlist;
			boolean changed = false;
			if (trackList != null && activity.cacheService != null) {
				boolean cachingEnabled = NetworkPolicy.isStorageAvailable();
				boolean autoDownload = NetworkPolicy.canDownload();
				if (activity.audioService != null) {
					// With a service, entries are also matched against what it plays; without one
					// only stale completed flags are fixed.
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another list an empty item is used, so no track counts as current.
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
								// A completed entry is marked incomplete when storage is
								// unavailable or its file is gone.
								if (cacheItem.completed && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setCompleted(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.status;
								// Queued downloads start when the network policy allows
								// downloading.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current one becomes STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isServicePlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								// The current track gets STREAMING, PLAYING or PAUSED; a stopped
								// service leaves its entry as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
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
			// Tells onPostExecute whether the rows need redrawing.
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
