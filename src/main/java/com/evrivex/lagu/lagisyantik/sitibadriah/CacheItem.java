/*
 * Mutable holder for one remote track's cache entry, with public fields and neutral defaults.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * One entry of the audio cache map: the state of a remote track's cached copy.
 */
public class CacheItem {

  /**
   * The names travel in broadcasts (EXTRA_STATUS), so receivers map them back with valueOf.
   */
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheState status = CacheState.NONE;
  /** True once the whole file has been downloaded to filePath. */
  public boolean completed;
  /**
   * Starts empty rather than null, so callers can compare or test it without a null check.
   */
  public String filePath = "";
  public int progress;
  /** Playback position of the cached track in milliseconds. */
  public int position;

  /**
   * Returns a new instance on each call, unlike AudioItem.empty(), so callers may change it.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
