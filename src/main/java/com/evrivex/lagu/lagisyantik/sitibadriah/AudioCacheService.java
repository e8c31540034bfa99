/*
 * Runs an Android service that holds an in-memory audio cache keyed by source URI and coordinates
 * downloads, deletions, and saving or loading that cache through other services. Clients either
 * bind, getting a binder over this AudioCacheStore, or send start intents whose ACTION_* string
 * onStartCommand routes to download, deleteCachedFile, saveCacheFile or loadCacheFile. The work is
 * done by FileDownloader, AudioCacheSaver and AudioCacheLoader. Their result broadcasts reach
 * three inner receivers registered in onCreate, which update the cache and re-announce outcomes
 * with this service's BROADCAST_* actions. The cache field and the loaded, loading, saving and
 * pending file names are shared state. Switching cache files saves the current file first and
 * loads the new one only after that save ends.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evrivex.lagu.lagisyantik.sitibadriah.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method delegates to the cache field and returns a neutral value (empty
 * item, false, CacheState.NONE or "") while cache is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
  /**
   * onStartCommand matches these actions; ACTION_START and ACTION_SET_ITEM only return
   * START_NOT_STICKY without doing any work.
   */
  public static final String ACTION_DOWNLOAD         = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE           = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.DELETE";
  public static final String ACTION_SET_ITEM         = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.SET_ITEM";
  public static final String ACTION_SAVE_CACHE       = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE       = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_START            = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.action.START";
  /**
   * Outgoing broadcast actions; every intent this service sends carries CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_DOWNLOADED    = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_ALREADY_EXISTS= "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_DOWNLOADING   = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DELETED       = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_STATUS_CHANGE = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_ERROR         = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_LOADED        = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_SAVED         = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED     = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCache.broadcast.CANCELLED";
  /**
   * The inner receivers read FileDownloader, AudioCacheSaver and AudioCacheLoader broadcasts with
   * these same keys, so the key strings must stay in step with those components.
   */
  public static final String EXTRA_FROM_URI          = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.FROM_URI";
  public static final String EXTRA_TO_PATH           = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.TO_PATH";
  public static final String EXTRA_UNACCEPTABLE_MIME = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_ACCEPT_HEADER     = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.ACCEPT_HEADER";
  public static final String EXTRA_OVERWRITE         = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.OVERWRITE";
  public static final String EXTRA_AUTOPLAY          = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUTOPLAY";
  public static final String EXTRA_FILE              = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.FILE";
  public static final String EXTRA_STATUS            = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.STATUS";
  public static final String EXTRA_AUDIO_CACHE       = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.AUDIO_CACHE";
  public static final String EXTRA_FILENAME          = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.FILENAME";
  public static final String EXTRA_ERROR_MESSAGE     = "com.evrivex.lagu.lagisyantik.sitibadriah.extra.ERROR_MESSAGE";

  /**
   * Used when an ACTION_SAVE_CACHE or ACTION_LOAD_CACHE intent has no filename or an empty one.
   */
  public static final String DEFAULT_CACHE_FILENAME  = "com.evrivex.lagu.lagisyantik.sitibadriah_cache.dat";
  
  /**
   * Replaced wholesale by the map from a LOADED broadcast and set to null in onDestroy, which is
   * why every delegating method checks for null.
   */
  private AudioCacheStore cache = new AudioCacheMap();
  /**
   * Set when a save or load service is started; cleared when the matching result broadcast arrives
   * and in onCreate and onDestroy.
   */
  private boolean saving;
  private boolean loading;
  /**
   * Name of the file the current cache came from, "" until the first successful load; switchCache
   * uses it to choose between loading directly and saving first, and onDestroy saves back to it.
   */
  private String loadedFile = "";
  /**
   * savingFile and loadingFile name the request in flight: receivers ignore results for any other
   * filename, and a second request for the same name is skipped.
   */
  private String savingFile;
  private String loadingFile;
  /**
   * Cache file that switchCache queued to load once the save of the current file ends; "" means
   * nothing is queued.
   */
  private String pendingFile = "";
  
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private StatusListener listener;
  
  private final Handler handler = new Handler();
  
  /**
   * Events with a null or empty URI, or a URI for which isContained is false, are ignored, so only
   * items the cache already tracks change state.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        // Marks the item DOWNLOADING and re-announces it with its target path so clients can
        // follow the transfer.
        if (fromUri != null && fromUri.length() > 0
            && cache.isContained(fromUri)) {

          final String path = intent.getStringExtra(EXTRA_TO_PATH);
          cache.setStatus(fromUri, CacheState.DOWNLOADING);

          Intent bi = new Intent();
          bi.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra(EXTRA_FROM_URI, fromUri);
          bi.putExtra(EXTRA_TO_PATH, path);
          
          AudioCacheService.this.sendBroadcast(bi);
        }
      }

      if ("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0
            && cache.isContained(fromUri)) {

          final String path = intent.getStringExtra(EXTRA_TO_PATH);
          // Both updates happen before the outgoing broadcast, so a client that queries the store
          // on BROADCAST_DOWNLOADED finds the item completed and DOWNLOADED.
          cache.setCompleted(fromUri, true);
          cache.setStatus(fromUri, CacheState.DOWNLOADED);
          // Autoplay is copied from the incoming broadcast to the outgoing one and defaults to
          // false when absent.
          final boolean autoplay = intent.getBooleanExtra(
              EXTRA_AUTOPLAY, false);

          Intent bi = new Intent();
          bi.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra(EXTRA_FROM_URI, fromUri);
          bi.putExtra(EXTRA_TO_PATH, path);
          bi.putExtra(EXTRA_AUTOPLAY, autoplay);

          AudioCacheService.this.sendBroadcast(bi);
        }

        return;
      }

      if ("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0
            && cache.isContained(fromUri)) {

          // Only the status changes here; this branch sends no BROADCAST_ action of its own.
          cache.setStatus(fromUri, CacheState.CANCELLED);
        }

        return;
      }

      if ("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.ERROR".equals(action)) {

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0
            && cache.isContained(fromUri)) {

          cache.setStatus(fromUri, CacheState.ERROR);

          final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

          // With a message, the error names the failed URI; otherwise broadcastError sends a
          // generic error whose EXTRA_FILE is "", so receivers cannot tell which item failed.
          if (message != null && message.length() > 0) {
            Intent i = new Intent();
            i.setAction(AudioCacheService.BROADCAST_ERROR);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_ERROR_MESSAGE, message);
            i.putExtra(EXTRA_FILE, fromUri);
            AudioCacheService.this.sendBroadcast(i);
          } else {
            AudioCacheService.this.broadcastError();
          }
        }

        return;
      }
    }
  }
  
  /**
   * SAVED, CANCELLED and ERROR, when they match savingFile, each clear the save state and then
   * load any pendingFile, so a cache switch goes ahead even if the save failed or was cancelled.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      if("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        if(filename != null && filename.equals(savingFile)) {
          
          Intent bi = new Intent();
          bi.setAction(AudioCacheService.BROADCAST_SAVED);
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra(EXTRA_FILENAME, filename);
          AudioCacheService.this.sendBroadcast(bi);
          
          saving = false;
          savingFile = "";
          
          // Example: with "a.dat" loaded, switchCache("b.dat") sets pendingFile to "b.dat" and
          // saves "a.dat"; when SAVED for "a.dat" arrives, this starts loading "b.dat".
          if(pendingFile != null && pendingFile.length() > 0) {
            loadCacheFile(pendingFile);
            // loadCacheFile clears a matching pendingFile itself, but it returns early when that
            // name is already loading, and this reset covers that case.
            pendingFile = "";
          }
        }
        
        return;
      }
      
      if("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        if(filename != null && filename.equals(savingFile)) {
          
          AudioCacheService.this.broadcastCancelled(filename);

          saving = false;
          savingFile = "";
          
          if(pendingFile != null && pendingFile.length() > 0) {
            loadCacheFile(pendingFile);
            pendingFile = "";
          }
        }
        
        return;
      }
      
      if("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        if(filename != null && filename.equals(savingFile)) {

          AudioCacheService.this.broadcastError();

          saving = false;
          savingFile = "";
          
          if(pendingFile != null && pendingFile.length() > 0) {
            loadCacheFile(pendingFile);
            pendingFile = "";
          }
        }
        
        return;
      }
    }
  }
  
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      if("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // Only the load this service started is accepted; a LOADED broadcast for another filename
        // leaves the cache untouched.
        if(filename != null && filename.equals(loadingFile)) {
          
          loadedFile = filename;
          // The loaded map replaces the whole current cache and the old items are dropped from
          // memory, which is why switchCache saves the old file before loading.
          cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
          
          if(filename.equals(pendingFile)) {
            pendingFile = "";
          }
          
          // The new map needs the same listener wiring as the one from onCreate; without it,
          // status changes would no longer be broadcast or forwarded to the registered
          // StatusListener.
          cache.setListener(new StatusListener() {
            
            @Override
            public void onStatusChanged(String uri, CacheState status) {
              
              broadcastStatus(uri, status);
              if(listener != null)
                listener.onStatusChanged(uri, status);
            }
          });
          
          Intent bi = new Intent();
          bi.setAction(AudioCacheService.BROADCAST_LOADED);
          bi.addCategory(Intent.CATEGORY_DEFAULT);
          bi.putExtra(EXTRA_FILENAME, filename);
          AudioCacheService.this.sendBroadcast(bi);
          
          loading = false;
          loadingFile = "";
        }
        
        return;
      }
      
      if("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        if(filename != null && filename.equals(loadingFile)) {
          
          // On cancel or error the previous cache and loadedFile stay as they were.
          AudioCacheService.this.broadcastCancelled(filename);

          loading = false;
          loadingFile = "";
        }
        
        return;
      }
      
      if("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        if(filename != null && filename.equals(loadingFile)) {

          AudioCacheService.this.broadcastError();

          loading = false;
          loadingFile = "";
        }
        
        return;
      }
    }
  }
  
  /**
   * Passes the whole cache map and the target name to AudioCacheSaver; the outcome arrives later
   * in AudioCacheSaverReceiver. Empty names, a null cache, or a name already being saved are
   * ignored. The cast requires the cache to be an AudioCacheMap.
   */
  private void saveCacheFile(String filename) {
    
    if(filename == null || filename.length() <= 0 || cache == null
        || filename.equals(savingFile)) return;
    
    Intent ci = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    ci.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
    ci.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    saving = true;
    savingFile = filename;
    startService(ci);
  }
  
  /**
   * Only the filename goes to AudioCacheLoader; the map comes back as a parcelable in the LOADED
   * broadcast. The name is not compared with loadedFile, so reloading the current file replaces
   * the in-memory cache with the stored copy.
   */
  final void loadCacheFile(String filename) {
    
    if(filename == null || filename.length() <= 0 || cache == null
        || filename.equals(loadingFile)) return;
    
    Intent ci = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    ci.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    loading = true;
    loadingFile = filename;
    startService(ci);
    
    if(filename.equals(pendingFile)) {
      pendingFile = "";
    }
  }
  
  /**
   * Three cases: nothing loaded yet, load at once; another file loaded, queue cacheFile and save
   * the current one first; the same file, nothing to do except drop any queued switch. Example
   * with "a.dat" loaded: switchCache("a.dat") only clears pendingFile.
   */
  public final void switchCache(final String cacheFile) {
    
    if(cacheFile.length() <= 0) return;
    
    if(loadedFile == null || loadedFile.length() == 0) {
      loadCacheFile(cacheFile);
    } else {
      if(!cacheFile.equals(loadedFile)) {
        pendingFile = cacheFile;
        saveCacheFile(loadedFile);
      } else
        pendingFile = "";
    }
  }
  
  /**
   * A cancel is sent only when the item's status is DOWNLOADING; queued or finished items are left
   * alone. FileDownloader's CANCELLED broadcast then sets the status through
   * FileDownloaderReceiver.
   */
  public final void cancelDownload(final String fromUri) {
    
    if(cache == null || fromUri == null || fromUri.length() <= 0)
      return;
    
    CacheState status = cache.getStatus(fromUri);
    
    if(status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
      Intent i = new Intent("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.action.CANCEL", null, 
        AudioCacheService.this.getApplicationContext(), FileDownloader.class);
      i.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
      startService(i);
    }
  }
  
  /**
   * Returns false for bad input, when NetworkPolicy disallows, or when the URI is not cached; true
   * means the deletion was handled or started, not that it succeeded. The outcome of an actual
   * file delete comes later as BROADCAST_DELETED or BROADCAST_ERROR.
   */
  public final boolean deleteCachedFile(final String fromUri) {
    
    if(cache == null || fromUri == null || fromUri.length() <= 0
      || !NetworkPolicy.isAllowed())
      return false;
    
    if(!cache.isCached(fromUri)) return false;
    
    final String path = cache.getFilePath(fromUri);
    
    if(path != null && path.length() > 0) {
      
      final File f = new File(path);
      // Deletion runs in FileDeleteTask and its callback updates the item, so the return value
      // below comes before the result is known.
      if(f.exists()) {
        // delete 
        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          
          @Override
          public void onResult(boolean success) {
            
            if(success) {
              
              // Resets the item to not completed and READY before announcing the deletion.
              cache.setCompleted(fromUri, false);
              cache.setStatus(fromUri, CacheState.READY);
              
              Intent intent = new Intent();
              intent.setAction(AudioCacheService.BROADCAST_DELETED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_FROM_URI, fromUri);
              intent.putExtra(EXTRA_TO_PATH, path);
              AudioCacheService.this.sendBroadcast(intent);
            } else {
              
              // The error text is the unable_to_delete_file string resource formatted with the
              // file path.
              final String errMsg = AudioCacheService.this.getString(
                  R.string.unable_to_delete_file, path);
              
              Intent intent = new Intent();
              intent.setAction(AudioCacheService.BROADCAST_ERROR);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
              intent.putExtra(EXTRA_FILE, fromUri);
              AudioCacheService.this.sendBroadcast(intent);
            }
          }
        })).execute(path);
        
        return true;
      } else {
        
        // The file is already gone, so the item is reset at once and no broadcast is sent; an
        // empty path changes nothing but still returns true.
        cache.setCompleted(fromUri, false);
        cache.setStatus(fromUri, CacheState.READY);
      }
    }
    
    return true;
  }
  
  /**
   * EXTRA_FILE is "", so this error cannot be tied to a particular item.
   */
  final void broadcastError() {
    
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    AudioCacheService.this.sendBroadcast(intent);
  }
  
  /**
   * Called by the cache's status listener for each change; the status travels as the enum name, so
   * receivers turn it back with CacheState.valueOf.
   */
  final void broadcastStatus(final String fromUri, final CacheState status) {
    
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILE, fromUri);
    AudioCacheService.this.sendBroadcast(intent);
  }
  
  /**
   * Shared by the saver and loader receivers; only the filename is sent, so a receiver cannot tell
   * a cancelled save from a cancelled load.
   */
  final void broadcastCancelled(String filename) {
    
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    AudioCacheService.this.sendBroadcast(intent);
  }
  
  /**
   * If overwrite is false, the URI is cached and its file exists, the item is set READY and
   * BROADCAST_ALREADY_EXISTS is sent with no network use. Otherwise the download is queued with a
   * newly generated path. Returns true in both cases, false on bad input or when networking is
   * disallowed. A cached item whose file is missing falls through and downloads again.
   */
  public final boolean download(final String fromUri, final boolean overwrite, 
      final boolean autoplay) {
    
    if(cache == null || fromUri == null || fromUri.length() <= 0)
      return false;
    
    if(!overwrite && cache.isCached(fromUri)) {
      
      final String path = cache.getFilePath(fromUri);
      
      if((new File(path)).exists()) {
        
        cache.setStatus(fromUri, CacheState.READY);

        //Create Intent to broadcast ALREADY_EXISTS
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_EXISTS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        AudioCacheService.this.sendBroadcast(intent);
        
        return true;
      }
    }
    
    // This check comes after the cache lookup, so files already on disk are reported even when
    // networking is not allowed.
    if(!NetworkPolicy.isAllowed()) return false;
    
    // Marking the item QUEUED before starting the download gives it a status before any
    // FileDownloader broadcast for it can arrive; the receiver acts only on URIs that isContained
    // reports.
    cache.setStatus(fromUri, CacheState.QUEUED);

    (new File(cache.getCacheDirectory())).mkdirs();
    
    final String path = cache.generatePath(fromUri);
    cache.setFilePath(fromUri, path);
    
    Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    // Reads the path back from the cache rather than using the local path, so the downloader gets
    // exactly what the store now holds.
    i.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
    i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    i.putExtra(EXTRA_AUTOPLAY, autoplay);
    // The overwrite argument only decides whether a cached copy is reused above; the downloader
    // always receives false here.
    i.putExtra(EXTRA_OVERWRITE, false);
    ArrayList<String> mimeTypes = new ArrayList<String>();
    mimeTypes.add("text/html");
    i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME, mimeTypes);
    AudioCacheService.this.startService(i);

    return true;
  }

  /**
   * Returns CacheItem.empty() rather than null once the cache is gone.
   */
  @Override
  public final CacheItem getItem(String fromURI) {
    
    if(cache != null) {
      return cache.getItem(fromURI);
    }
    
    return CacheItem.empty();
  }

  @Override
  public final boolean isCached(String uri) {
    if(cache != null) {
      return cache.isCached(uri);
    }
    
    return false;
  }

  @Override
  public final void setStatus(String uri, CacheState status) {
    
    if(cache != null) {
      cache.setStatus(uri, status);
    }
  }

  /**
   * CacheState.NONE is the fallback when there is no cache.
   */
  @Override
  public final CacheState getStatus(String uri) {
    if(cache != null) {
      return cache.getStatus(uri);
    }
    return CacheState.NONE;
  }

  @Override
  public final String getCacheDirectory() {
    if(cache != null)
      return cache.getCacheDirectory();
    return "";
  }

  @Override
  public final String getFilePath(String uri) {
    if(cache != null) {
      return cache.getFilePath(uri);
    }
    return "";
  }

  @Override
  public final String getFileName(String uri) {
    if(cache != null) {
      return cache.getFileName(uri);
    }
    return "";
  }

  @Override
  public final boolean isContained(String uri) {
    if(cache != null) {
      return cache.isContained(uri);
    }
    return false;
  }

  @Override
  public final void setFilePath(String uri, String path) {
    if(cache != null)
      cache.setFilePath(uri, path);
  }

  @Override
  public final String generatePath(String fromUri) {
    
    if(cache != null)
      return cache.generatePath(fromUri);
    
    return "";
  }

  @Override
  public final void setProgress(String uri, int progress) {
    if(cache != null)
      cache.setProgress(uri, progress);
  }
  
  @Override
  public final void setProgressAndStatus(String uri, int progress,
      CacheState status) {
    if(cache != null)
      cache.setProgressAndStatus(uri, progress, status);
  }

  @Override
  public final void setCompleted(String uri, boolean completed) {
    if(cache != null)
      cache.setCompleted(uri, completed);
  }

  @Override
  public final void setPosition(String uri, int positionMs) {
    if(cache != null)
      cache.setPosition(uri, positionMs);
  }

  /**
   * Only stores the listener; the wrapper listener installed on each cache map reads this field at
   * every change, so a replacement takes effect at once.
   */
  @Override
  public final void setListener(StatusListener statusListener) {
    
    this.listener = statusListener;
  }

  /**
   * Returning true makes Android call onRebind, not onBind, when clients bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Each bind gets a new ServiceBinder over this service, so bound clients call the
   * AudioCacheStore methods above directly.
   */
  @Override
  public IBinder onBind(Intent intent) {
    
    return new ServiceBinder<AudioCacheStore>(this);
  }

  /**
   * The null checks on each receiver mean a receiver is created and registered only when the field
   * is empty, so it is not registered twice.
   */
  @Override
  public void onCreate() {
    
    // A null cache or the AudioCacheMap.EMPTY instance is swapped for a fresh map before the
    // listener is attached.
    if(cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap();

    // Every status change is both broadcast and passed to the optional listener set through
    // setListener.
    cache.setListener(new StatusListener() {

      @Override
      public void onStatusChanged(String uri, CacheState status) {

        broadcastStatus(uri, status);
        
        if(listener != null)
          listener.onStatusChanged(uri, status);
      }
    });
    
    if(downloaderReceiver == null) {
      
      IntentFilter intentFilter = new IntentFilter(
          "com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
        registerAppReceiver(downloaderReceiver, intentFilter);
    }
    
    if(saverReceiver == null) {
      
      IntentFilter intentFilter = new IntentFilter(
          "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        
        registerAppReceiver(saverReceiver, intentFilter);
        
        saving = false;
        savingFile = "";
      }
    }
    
    if(loaderReceiver == null) {
      
      IntentFilter intentFilter = new IntentFilter(
          "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        
        registerAppReceiver(loaderReceiver, intentFilter);
        
        loading = false;
        loadingFile = "";
      }
    }
  }
  
  /**
   * From API 33 (TIRAMISU) the receivers are registered as not exported, so only broadcasts from
   * this app reach them; older versions use plain registration.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      this.registerReceiver(receiver, filter);
    }
  }
  
  /**
   * Receivers are unregistered first, so the result of the final save is not handled here.
   * saveCacheFile must run before cache becomes null, since it returns early on a null cache.
   * Resetting savingFile first keeps its same-name guard from skipping this save.
   */
  @Override
  public void onDestroy() {
    
    if (downloaderReceiver != null) {
      this.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    
    if (saverReceiver != null) {
      this.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    
    if (loaderReceiver != null) {
      this.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    
    // When nothing was ever loaded, loadedFile is "" and saveCacheFile returns without saving.
    saveCacheFile(loadedFile);
    
    if(cache != null)
      cache.setListener(null);
    cache = null;
  }
  
  /**
   * Every branch returns START_NOT_STICKY, so the system does not restart the service for these
   * commands if it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    final String action = intent.getAction();
    
    if (action.equals(AudioCacheService.ACTION_START)) {
      
      return Service.START_NOT_STICKY;
    }
    
    if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
      
      /*
       * save cache to file
       */
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An absent or empty filename falls back to the default cache file; the same rule applies to
      // loading below.
      if(filename == null || filename.length() == 0) {
        filename = DEFAULT_CACHE_FILENAME;
      }
      saveCacheFile(filename);
      
      return Service.START_NOT_STICKY;
    }
    
    if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
      
      /*
       * load cache from file
       */
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if(filename == null || filename.length() == 0) {
        filename = DEFAULT_CACHE_FILENAME;
      }
      loadCacheFile(filename);
      
      return Service.START_NOT_STICKY;
    }

    if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

      return Service.START_NOT_STICKY;
    }

    if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
      
      // Missing overwrite and autoplay extras default to false; a missing URI makes download
      // return false, and the result is not used.
      download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(
          EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));

      return Service.START_NOT_STICKY;
    }

    if (action.equals(AudioCacheService.ACTION_DELETE)) {
      
      // The boolean result is dropped; callers learn the outcome only from the DELETED or ERROR
      // broadcasts.
      deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));

      return Service.START_NOT_STICKY;
    }

    return Service.START_NOT_STICKY;
  }
}
