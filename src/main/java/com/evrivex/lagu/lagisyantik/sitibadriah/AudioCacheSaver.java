/*
 * Handles save requests one at a time on the IntentService worker thread: it reads the file name
 * and the map from the intent, streams the map into a private file in the app's files folder, and
 * broadcasts the result. The broadcast starts out as SAVED and is switched to ERROR only if
 * opening or writing throws an IOException. Either way it carries the file name back, so the
 * receiver can tell which save finished.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given to a file in the app's files folder and reports SAVED or
 * ERROR. The write is finished even when nobody listens any more.
 */
public class AudioCacheSaver extends IntentService {
  public static final String BROADCAST_SAVED     = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.SAVED";
  public static final String BROADCAST_ERROR     = "com.evrivex.lagu.lagisyantik.sitibadriah.AudioCacheSaver.broadcast.ERROR";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

    Intent bi = new Intent(BROADCAST_SAVED);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
      map.write(out);
    } catch (IOException e) {
      bi.setAction(BROADCAST_ERROR);
    }
    sendBroadcast(bi);
  }
}
