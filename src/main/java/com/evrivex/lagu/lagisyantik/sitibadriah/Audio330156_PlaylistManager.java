/*
 * Runs each LOAD, EXPAND and SAVE request one at a time on the IntentService worker thread. A
 * CANCEL request is caught in onStartCommand on the main thread, which sets the cancelled flag,
 * signals the current store or expander and stops the service. LOAD reads a file into the static
 * loadedPlaylist. EXPAND builds a new playlist from it and four string-array resources, then may
 * save it. SAVE writes loadedPlaylist out, so EXPAND and SAVE need loadedPlaylist already set by
 * LOAD or setLoadedPlaylist. Each step records its status through updateStatus in a private
 * preferences file, which the static query methods read back from any context.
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
* This service loads, expands and saves a playlist in the background and
* reports the outcome through broadcasts. The current status is kept in the
* shared preferences so that other components can query it.
*/
public class Audio330156_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it. A new store is made for each load and save, so a cancel reaches only the
	 * latest one.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	/**
	 * Mirrors the last value written by updateStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist loadedPlaylist;		 

 
	/**
	 * The default constructor for the playlist manager.
	 */
	public Audio330156_PlaylistManager () {
		// The name passed to super names the worker thread that runs onHandleIntent.
		super ("Audio330156_PlaylistManager");		
	 
	}
	
	/**
	 * Gets a reference to the current loaded playlist, if any.
	 */
	static Playlist getLoadedPlaylist () {
		return loadedPlaylist;
	}
 

	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the store reports itself
	 * cancelled or failed without throwing. A failure is recorded as ERROR_LOADING; a cancel
	 * leaves the status to the caller.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore ();
		
		if (playlistLoader != null) {
			try {				
				// Taken before open, so the time spent opening the file does not count toward its
				// age.
				final long now = System.currentTimeMillis ();
				playlistLoader.open (this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					boolean stale = false;
					// Example: with the default maxAge of 86,400,000 ms, a file last modified two
					// days ago gives a delta of 172,800,000, which is greater than maxAge, so it
					// is STALE. A negative delta, meaning a modification time in the future, is
					// also stale.
					final long lastModifDelta = now - playlistLoader.lastModified;
					final long maxAge = maxAgeMillisecs;
					 
					// A maxAge of zero or less turns the age check off, so any readable file
					// counts as fresh.
					if (maxAge > 0) 
						stale = lastModifDelta < 0 || lastModifDelta > maxAge;
					
					if (stale)  {
						updateStatus (PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						// FRESH is written only after the read returns. If readPlaylist throws an
						// IOException, the catch below sets ERROR_LOADING instead.
						playlist = playlistLoader.readPlaylist (this);
						updateStatus (PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed ()) {
					updateStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				  
				e.printStackTrace();
				updateStatus (PlaylistStatus.ERROR_LOADING);
			}
			 
		}
			
		return playlist;
	}
	

	/**
	 * Must use the same preferences file name and key as updateStatus. Returns UNKNOWN when no
	 * status has been written yet.
	 */
	static PlaylistStatus readStatus (final ContextWrapper packageContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = packageContext.getSharedPreferences (
				"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager", MODE_PRIVATE);	
		
		if (statusPrefs != null) {		
			if (statusPrefs.contains ("STATUS"))
				status = PlaylistStatus.valueOf (statusPrefs.getString ("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}		
		
		return status;
	}
	
	 
	
	/**
	 * Sets a reference to the current loaded playlist.
	 */
	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to storage under the given file name.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		 
		// For example, a SAVE request with no FILENAME extra ends here with ERROR_SAVING, and its
		// error broadcast carries no filename extra.
		if (playlist == null || filename == null || "".equals (filename)) {
			updateStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
	    
		// SAVING is written before the store is built, so isSavingOrExpanding reports true during
		// the write, and onDestroy leaves this store running.
		updateStatus (PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistStore (playlist);
		 
		if (playlistLoader != null) {
			try {
				playlistLoader.save (this, filename);
				updateStatus (PlaylistStatus.SAVED);
				
				final Intent playlistSavedIntent = new Intent ();
				playlistSavedIntent.setAction ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory (Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename); 
				sendBroadcast (playlistSavedIntent);
			}
			catch (IOException e) {			 
				e.printStackTrace();
				updateStatus (PlaylistStatus.ERROR_SAVING);
				broadcastError (filename, null);
			}		
		}
		
	}
 
	
	/**
	 * The field is set before the write, so a broadcastError right after sends the new status.
	 * commit writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void updateStatus (final PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager", MODE_PRIVATE);
	
		if (statusPrefs != null) {
			final SharedPreferences.Editor editor = statusPrefs.edit ();

			if (editor != null) {
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}

	
	/**
	 * Sends the current status field, so every caller here calls updateStatus first. Null
	 * arguments are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError (final String filename, final String playlistId) {
		Intent errorIntent = new Intent ();
		errorIntent.setAction ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) 
			errorIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			errorIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast (errorIntent);		
	}

	
	/**
	 * Checks whether an expand is in progress.
	 *
	 * @param packageContext the context in which we're running
	 *
	 * @return boolean true if the playlist is currently expanding, false otherwise
	 */
	static boolean isExpanding (final ContextWrapper packageContext) {
		// Reads the stored status, which stays in preferences after the service has stopped.
		return readStatus (packageContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether a load or expand is in progress.
	 *
	 * @param packageContext the context in which we're running
	 *
	 * @return boolean true if the playlist is currently loading/expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding (final ContextWrapper packageContext) {
		boolean loadingOrExpanding = false;
		final PlaylistStatus status = readStatus (packageContext); 

		loadingOrExpanding = status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
		
		return loadingOrExpanding;
	}
	
	/**
	 * Checks whether a save or expand is in progress.
	 *
	 * @param packageContext the context in which we're running
	 *
	 * @return boolean true if the playlist is currently saving/expanding, false otherwise
	 */
	static boolean isSavingOrExpanding (final ContextWrapper packageContext) {
		boolean savingOrExpanding = false;
		final PlaylistStatus status = readStatus (packageContext);
			
		savingOrExpanding = status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;

		return savingOrExpanding;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
	}

	
	@Override
	public void onDestroy () {
		// A store is told to cancel only while it is running or pending and the status is not
		// SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
		
		if (playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent (final Intent intent) {	
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.action.LOAD".equals (action)) {
				updateStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals (filename)) {
					updateStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
					return;
				}
				 
				final Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
					
				// Checked after the load returns, so a cancel overrides the FRESH or STALE status
				// that loadPlaylist set, and no PLAYLIST_LOADED broadcast is sent.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent ();
						playlistLoadedIntent.setAction ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename); 
						sendBroadcast (playlistLoadedIntent);
					}
					
				}
				else {
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					final Intent playlistNotLoadedIntent = new Intent ();
					playlistNotLoadedIntent.setAction ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast (playlistNotLoadedIntent);
				}
			}
			else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.action.EXPAND".equals (action)) {
				updateStatus (PlaylistStatus.EXPANDING);
			 
				// A snapshot taken at the start, so the rest of the expand works on this playlist
				// even if loadedPlaylist is replaced meanwhile.
				final Playlist playlist = loadedPlaylist;
				 
					
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResId = intent.getIntExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int descriptionsResId = intent.getIntExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int trackTypesResId = intent.getIntExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String filename = intent.getStringExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
					// Save is true only when the flag is set and the filename is not empty. A null
					// filename still passes the empty test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals (filename) && intent.getBooleanExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlist.id);
						return;
					}
					else if (playlist != null) { 
						final Resources resources = getResources ();
						
						if (resources != null) {
							// Takes the id and name now; artist, baseUrl, album and category are
							// copied below before expand receives the four arrays.
							playlistExpander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
							
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray (filesResId);
								final String[] titles = resources.getStringArray (titlesResId);
								final String[] descriptions = resources.getStringArray (descriptionsResId);
								final String[] trackTypes = resources.getStringArray (trackTypesResId);
								playlistExpander.artist = playlist.artist;
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.album = playlist.album;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.expand (files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand, so an expander cancelled from onStartCommand or
					// onDestroy gives CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING when
						// save is requested. The PLAYLIST_EXPANDED broadcast is sent before the
						// save starts.
						updateStatus (PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent ();
							playlistExpandedIntent.setAction ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); 
							sendBroadcast (playlistExpandedIntent);
						}
						
						if (save) {
							savePlaylist (expandedPlaylist, filename);
						}
					}
					else {
						updateStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else {
					// With nothing loaded, the error broadcast carries neither a filename nor a
					// playlist id.
					updateStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}			
			else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.action.SAVE".equals (action)) {		
				// Saves whatever loadedPlaylist holds, including a playlist that EXPAND has
				// replaced. savePlaylist writes SAVING again.
				updateStatus (PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra ("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
				savePlaylist (loadedPlaylist, filename);			
			}
			else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.action.CANCEL".equals (action)) {
				// handled by onStartCommand()
			}		
		}
	}


	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) { 
		// Runs on the main thread when the request arrives, so a cancel takes effect while the
		// worker is still busy. The CANCEL intent is still queued by super, and onHandleIntent
		// ignores it.
		if (intent != null &&  			 
			"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330156.PlaylistManager.action.CANCEL".equals (intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null)  
				playlistLoader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			
			if (playlistExpander != null) 
				playlistExpander.cancel();

			// Stopping leads to onDestroy, which repeats the cancel checks on the store and
			// expander.
			stopSelf();
		}
		
		return super.onStartCommand (intent, flags, startId);
	}
		
}
