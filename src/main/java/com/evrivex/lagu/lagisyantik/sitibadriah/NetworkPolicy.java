/*
 * Static checks of connectivity and external storage that decide when cached audio may be
 * downloaded, with canDownload combining the two. Each call reads the current system state afresh
 * and keeps nothing between calls.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When the audio cache may use the network and its storage. There are no settings for it: it
 * follows the device's connection and external storage. Safe to call from any thread.
 */
public final class NetworkPolicy {

  private NetworkPolicy() {
  }

  /** True while the device has a connected network. */
  public static boolean isAllowed() {
    final Context context = AndromoApplication.getAppContext();
    // Before the application context exists there is nothing to ask, so the network counts as
    // unavailable.
    if (context == null)
      return false;
    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service and a missing active network both end in false rather than an exception.
    final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** True while the external storage that holds the cached files is mounted. */
  public static boolean isStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** True when queued tracks may be downloaded now. */
  public static boolean canDownload() {
    return isAllowed() && isStorageAvailable();
  }
}
