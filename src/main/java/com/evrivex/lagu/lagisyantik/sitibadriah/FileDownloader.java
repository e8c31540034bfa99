/*
 * Runs one AsyncTask per source URI on the shared thread pool, and keeps it in the tasks map from
 * start to finish. onStartCommand either cancels the running task for a URI or starts a new one.
 * Each task checks the overwrite rule, sends the GET, rejects answers other than 200 and unwanted
 * MIME types, streams the body into a .part file, and renames that file onto the target. Every
 * outcome goes through finish, which removes leftover output, drops the task, broadcasts the
 * result, and stops the service once no task remains.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads a URL with an HTTP GET to the path it is given. Every request without the CANCEL
 * action is a download; each ends with one DOWNLOADED, CANCELLED or ERROR broadcast, after a
 * DOWNLOADING broadcast once the answer is accepted. Transfers run in parallel, so CANCEL reaches
 * a running one.
 */
public class FileDownloader extends Service {
  public static final String ACTION_CANCEL         = "com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.action.CANCEL";
  public static final String BROADCAST_DOWNLOADING = "com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED  = "com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_CANCELLED   = "com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR       = "com.evrivex.lagu.lagisyantik.sitibadriah.FileDownloader.broadcast.ERROR";

  /** The running transfers by source URI. Only used on the main thread. */
  private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
  /**
   * Holds the newest startId; stopSelf with it stops nothing if a later start request has arrived
   * since.
   */
  private int lastStartId;

  private final class DownloadTask extends AsyncTask<Void, Void, String> {
    final String fromUri;
    final String toPath;
    final String accept;
    final boolean autoplay;
    final boolean overwrite;
    /**
     * Compared with the lower-cased type stripped of its parameters, so entries must be lower case
     * to match; null accepts every type.
     */
    final ArrayList<String> unacceptable;
    /** Set once this task has created the target, which is removed again if the transfer fails. */
    volatile boolean created;

    /**
     * Copies every extra when the task is created, so the task does not depend on the intent
     * afterwards.
     */
    DownloadTask(Intent intent) {
      fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
      accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
      overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
      unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME);
    }

    /** Returns null on success, else the error message. */
    @Override
    protected String doInBackground(Void... params) {
      final File target = new File(toPath);
      if (!overwrite && target.exists())
        return getString(R.string.file_already_exists, toPath);

      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Without an accept extra, the connection's default Accept header is sent.
        if (accept != null)
          connection.setRequestProperty("Accept", accept);

        // getResponseCode sends the request and follows same-protocol redirects; only a final 200
        // goes on.
        final int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
          return getString(R.string.unable_to_download, fromUri, code + " " + connection.getResponseMessage());

        final String type = connection.getContentType();
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg".
        final String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptable != null && unacceptable.contains(mime))
          return getString(R.string.unable_to_download, fromUri, mime);

        // Triggers the DOWNLOADING broadcast on the main thread once the status and type have
        // passed, before any body bytes are read.
        publishProgress();
        // Written beside the target and moved there once complete, so that AudioService plays a
        // file at the cache's path as a finished download.
        final File part = new File(toPath + ".part");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
          // Set as soon as the .part file is open, so finish knows there may be output to remove.
          created = true;
          final byte[] buffer = new byte[8192];
          // Cancellation is checked before every read, so a cancelled transfer stops within one
          // 8192-byte buffer.
          for (int n; !isCancelled() && (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        }
        // A cancelled task skips the rename, and a failed rename is reported as an error naming
        // the target path.
        if (!isCancelled() && !part.renameTo(target))
          return getString(R.string.unable_to_download, fromUri, toPath);
        return null;
      } catch (IOException e) {
        // Network errors and file errors both end here, with the exception text in the message.
        return getString(R.string.unable_to_download, fromUri, e.toString());
      } finally {
        // Runs on every path, including the early returns.
        if (connection != null)
          connection.disconnect();
      }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      broadcast(this, BROADCAST_DOWNLOADING, null);
    }

    @Override
    protected void onPostExecute(String error) {
      // Runs on the main thread, like onStartCommand, so the tasks map needs no locking.
      finish(this, error == null ? BROADCAST_DOWNLOADED : BROADCAST_ERROR, error);
    }

    @Override
    protected void onCancelled(String result) {
      // After cancel(), AsyncTask calls this instead of onPostExecute, so the result is ignored
      // and CANCELLED is reported.
      finish(this, BROADCAST_CANCELLED, null);
    }
  }

  private void broadcast(DownloadTask task, String action, String errorMessage) {
    // Every broadcast carries the source, the target and the autoplay flag, so receivers can tell
    // transfers apart and decide whether to play.
    Intent bi = new Intent(action);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(AudioCacheService.EXTRA_FROM_URI, task.fromUri);
    bi.putExtra(AudioCacheService.EXTRA_TO_PATH, task.toPath);
    bi.putExtra(AudioCacheService.EXTRA_AUTOPLAY, task.autoplay);
    if (errorMessage != null)
      bi.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
    sendBroadcast(bi);
  }

  private void finish(DownloadTask task, String action, String errorMessage) {
    // A partial file must not pass for a cached one.
    if (task.created && !BROADCAST_DOWNLOADED.equals(action)) {
      new File(task.toPath + ".part").delete();
      new File(task.toPath).delete();
    }
    // Removed before the broadcast, so a new request for this URI is no longer dropped as a
    // duplicate.
    tasks.remove(task.fromUri);
    broadcast(task, action, errorMessage);
    // Stops only when idle and only with the newest startId, so a request that arrived in between
    // keeps the service running.
    if (tasks.isEmpty())
      stopSelf(lastStartId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Recorded before any branch, so finish always stops with the newest id.
    lastStartId = startId;
    final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    final DownloadTask running = tasks.get(fromUri);

    if (ACTION_CANCEL.equals(intent.getAction())) {
      // Cancelling a URI with no running task does nothing beyond the idle check below.
      if (running != null)
        running.cancel(true);
    } else if (running == null && fromUri != null) {
      // A second request for a URI that is still being transferred is dropped: the running
      // transfer writes the same path and reports for both.
      final DownloadTask task = new DownloadTask(intent);
      tasks.put(fromUri, task);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    if (tasks.isEmpty())
      stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }
}
