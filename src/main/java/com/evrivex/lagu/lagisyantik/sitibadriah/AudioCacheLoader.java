/*
 * Runs as an IntentService, so each request is handled in turn on a worker thread. A request names
 * a cache file in EXTRA_FILENAME, and the service answers with exactly one broadcast that repeats
 * the name. That broadcast carries the decoded AudioCacheMap or, on failure, has its action
 * switched to ERROR.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's files folder and sends it back with LOADED, or sends
 * ERROR. A file that does not exist yet, as on the first run, loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
  public static final String BROADCAST_LOADED    = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.LOADED";
  public static final String BROADCAST_ERROR     = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheLoader.broadcast.ERROR";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

    // The reply is built before reading, so both LOADED and ERROR broadcasts name the file they
    // concern.
    Intent bi = new Intent(BROADCAST_LOADED);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

    // try-with-resources closes the stream on every path.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
      bi.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
    } catch (FileNotFoundException e) {
      bi.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
    } catch (IOException | IllegalArgumentException e) {
      // A damaged file (cut short, unknown status name) is reported, not loaded.
      bi.setAction(BROADCAST_ERROR);
    }
    sendBroadcast(bi);
  }
}
