/*
 * An IntentService that loads, expands and saves one playlist, which is kept in a static field,
 * announcing each outcome by broadcast and writing a status name to private SharedPreferences.
 * Queued intents are handled one at a time on the worker thread in onHandleIntent. LOAD reads a
 * file through a PlaylistStore and checks its age. EXPAND builds a new playlist from four
 * string-array resources through a PlaylistExpander, and SAVE writes the current playlist to a
 * file. CANCEL is caught first in onStartCommand, which sets a flag, cancels any live store or
 * expander and stops the service. EXPAND needs a playlist already set by LOAD or
 * setCurrentPlaylist.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio330203_PlaylistManager extends IntentService {
	// Field
	private static Playlist currentPlaylist; 
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread. Each load and each save puts a new store here.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so later intents handled by the same instance
	 * also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the status last passed to setStatus. broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Method
    public Audio330203_PlaylistManager() {
        super("Audio330203_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled or fails, when the file is stale or missing, or on
     * an IOException. Each case except a plain cancel sets its own status. With maxAge of one day
     * (86,400,000 ms), a file modified 90,000,000 ms ago gives STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistStore();
		
		if (store != null) {
			try {
				// Read before open, so age is measured from the start of this load.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				
				// A cancel without failure leaves the status at LOADING. The caller then sees
				// store.isCancelled() and sets CANCELLED_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; // Cancelled or failed.
					
				} else {
					long lastModified = store.lastModified;
					long age = now - lastModified;
					
					// A maxAge of zero or less turns off the age check. A negative age means
					// lastModified lies after now, and that counts as stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
		        playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so any component can poll it. It returns UNKNOWN
     * when the key is absent. Enum valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(
    			"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(
    		    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {		
		// While saving, the store is not told to cancel. The expander below is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.LOAD".equals(action)) {
            	String filename = null;
            	
                // LOADING is persisted before the extras are checked, so pollers see the load
                // start even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
            	filename = intent.getStringExtra(
            			"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            	// With no MAX_AGE extra, a file older than one day is treated as stale.
            	long maxAge = intent.getLongExtra(
            			"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            			DateUtils.DAY_IN_MILLIS);
            	
            	// A null filename leaves the FILENAME extra off the error broadcast. An empty
            	// string still fails here.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		
            	} else {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		
            		// Cancellation is checked only after the load returns. An expander cancelled
            		// during an earlier EXPAND in the same instance also makes this load report
            		// CANCELLED_LOADING.
            		if (cancelled 
            				|| (store != null && store.isCancelled())
            						|| (expander != null && expander.isCancelled())) {

            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			
            		} else {
            			
            			if (playlist != null) {
            				// Report the PlaylistLoaded.
            				
		    				if (playlist != null) {
		    			        Intent loadedIntent = new Intent();
		    			        loadedIntent.setAction(
		    			        		"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			        loadedIntent.addCategory(
		    			        		Intent.CATEGORY_DEFAULT);
		    			        currentPlaylist = playlist;
		    			        loadedIntent.putExtra(
		    			        		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
		    			        sendBroadcast(loadedIntent);
		    			    }
		    			
		    			} else {    			
		    				// Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra lets
		    				// receivers tell these apart.
		    				Intent notLoadedIntent = new Intent();
		
		    				notLoadedIntent.setAction(
		    						"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    				notLoadedIntent.addCategory(
		    						Intent.CATEGORY_DEFAULT);
		    				notLoadedIntent.putExtra
		    					("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", status.name());
		    				notLoadedIntent.putExtra(
		    						"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
		    				sendBroadcast(notLoadedIntent);
		    			}
		    		}
               }
            	
            }  else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources = null;
                // A snapshot of the static field, so a later setCurrentPlaylist call does not
                // change the input mid-expansion.
                Playlist playlistUnexpanded = currentPlaylist;
                Playlist playlistExpanded = null;
                String playlistId = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	
            	if (playlistUnexpanded == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
                playlistId = playlistUnexpanded.id;
                filesResId = intent.getIntExtra(
                		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra(
                		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(
                		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(
                		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra(
                		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
                
                // A null filename still reads the flag. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra(
                		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
            	
            	// This check runs before any resources are read, so a cancel that arrived earlier
            	// skips expansion.
            	if (cancelled) {
            		playlistExpanded = null;
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistUnexpanded.id);
            		return;
            		
            	} else if (playlistUnexpanded != null && (resources = getResources()) != null) {
                    expander = 
                    	new Playlist.PlaylistExpander
                    		(playlistUnexpanded.id, playlistUnexpanded.name);
                    	
                    if (expander != null) {
                		String[] mediaFiles = 
                			resources.getStringArray(filesResId);
                		String[] titles = 
                			resources.getStringArray(titlesResId);
                		String[] descriptions =
                			resources.getStringArray(descriptionsResId);
                		String[] trackTypes = 
                			resources.getStringArray(trackTypesResId);
    					// The expanded playlist keeps the original timestamps, flags and version;
    					// only the track data comes from the resource arrays.
    					expander.createdTime = playlistUnexpanded.createdTime;
    					expander.flags = playlistUnexpanded.flags;
    					expander.modifiedTime = playlistUnexpanded.modifiedTime;
    					expander.version = playlistUnexpanded.version;
    					
                		playlistExpanded =
                				expander.expand
                					(mediaFiles, titles, descriptions, trackTypes).build();
                	}
                	
            	} else {
            		playlistExpanded = null;
            	}
            	
            	// A cancel during expand() wins over any result it built.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		
            	} else if (playlistExpanded != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	
    				if (playlistExpanded != null) {
    			        Intent expandedIntent = new Intent();
    			        expandedIntent.setAction(
    			        		"com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    			        expandedIntent.addCategory(
    			        		Intent.CATEGORY_DEFAULT);
    			        // The field is updated before the broadcast, so receivers that call
    			        // getCurrentPlaylist get the expanded playlist.
    			        currentPlaylist = playlistExpanded;
    			        expandedIntent.putExtra(
    			        		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
    			        sendBroadcast(expandedIntent);
    			    }
    				    
                	// Runs after the EXPANDED broadcast. savePlaylist sends its own SAVED or ERROR
                	// broadcast and moves the status on from EXPANDED.
                	if (saveAfterExpanding) {
                		savePlaylist(playlistExpanded, filename);
                	}
                		
            	} else {               		
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.SAVE".equals(action)) {
            	String filename = null;
            	
                setStatus(PlaylistStatus.SAVING);
            	filename = intent.getStringExtra(
            			"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME");
            	
                // A null current playlist or a missing or empty filename ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            	
            } else if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand.
            }
        }
    }

	@Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. CANCEL can
        // therefore act while another intent is still being handled.
        if (intent != null) {
        	String action = intent.getAction();
            
            if ("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	
            	if (store != null) {
            		store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCEL;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// The CANCEL intent still goes on to super below, is queued, and does nothing when
            	// it reaches onHandleIntent.
            	stopSelf();

            } 
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The do/while(false) works as a breakable block. Any exit that leaves saved false, whether a
	 * rejected argument or an IOException, reaches the ERROR_SAVING broadcast after the loop.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        
        do {
	    	if (playlist == null || filename == null || "".equals(filename)) {
				break;
	    		
	    	} else {
		    	setStatus(PlaylistStatus.SAVING);
		    	// A new store replaces the field; save ignores cancel, and onDestroy skips it while SAVING.
		    	store = new Playlist.PlaylistStore(playlist);
		    	
				if (store != null) {
					try {
						store.save(this, filename);
						// Set only after save returns without throwing, so the SAVED broadcast
						// follows a finished write.
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						
				        Intent savedIntent = new Intent();
				        savedIntent.setAction
				        	("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.PLAYLIST_SAVED");
				        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        savedIntent.putExtra(
				        		"com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(savedIntent);
				        
						break;
						
					} catch (IOException e) {
						saved = false;
						e.printStackTrace();
					}
				}
	    	}
	    	
        } while (false);
        
        if (!saved) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
	}

	/**
	 * Updates the field first, then writes the name with commit, which writes synchronously before
	 * returning. A getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPrefs = 
				getSharedPreferences("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager",
						Context.MODE_PRIVATE);
		
		this.status = status;
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
		
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}    		
	}
	
	 /**
	  * Every error broadcast carries the current status name, which tells receivers which step
	  * failed. FILENAME and PLAYLIST_ID are added only when they are non-null.
	  */
	 private void broadcastError(String filename, String playlistId) {
         Intent errorIntent = new Intent();
         errorIntent.setAction("com.evrivex.lagu.lagisyantik.sitibadriah.Audio330203.PlaylistManager.broadcast.ERROR");
         errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
         errorIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.STATUS", status.name());
         
         if (filename != null) {
        	 errorIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.FILENAME", filename);
         }
         
         if (playlistId != null) {
        	 errorIntent.putExtra("com.evrivex.lagu.lagisyantik.sitibadriah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
         }
         
         sendBroadcast(errorIntent);
	 }
	 
	 static boolean isExpanding(ContextWrapper context) {
		 return (getStatus(context) == PlaylistStatus.EXPANDING);
	 }
	 
	 /**
	  * EXPANDING also counts as loading here.
	  */
	 static boolean isLoading(ContextWrapper context) {
		 PlaylistStatus status = getStatus(context);
		 
		 return status == PlaylistStatus.LOADING 
				 || status == PlaylistStatus.EXPANDING;
	 }
	 
	 /**
	  * EXPANDING also counts as saving. A save that starts after expanding sets SAVING itself.
	  */
	 static boolean isSaving(ContextWrapper context) {
		 PlaylistStatus status = getStatus(context);
		 
		 return status == PlaylistStatus.SAVING
				 || status == PlaylistStatus.EXPANDING;
	 }
}
