/*
 * Declares the per-URI view of the audio cache that services and screens share. It offers lookups
 * by source URI, setters that each fill in one field of an entry, and a single StatusListener that
 * setStatus notifies. Because setters create missing entries and getters return neutral values,
 * callers never have to check for an entry first.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import com.evrivex.lagu.lagisyantik.sitibadriah.CacheItem.CacheState;

/**
 * The audio cache entries by source URI. Setters create a missing entry; getters return the
 * neutral value (empty item, NONE, "", false) for a URI that has none.
 */
public interface AudioCacheStore {
  CacheItem getItem(String uri);
  /** An entry exists and its download completed; whether the file is still there is not checked. */
  boolean isCached(String uri);
  /** Also tells the listener. */
  void setStatus(String uri, CacheState status);
  CacheState getStatus(String uri);
  String getCacheDirectory();
  String getFilePath(String uri);
  String getFileName(String uri);
  boolean isContained(String uri);
  void setFilePath(String uri, String path);
  /** The path in the cache directory that the file of this URI is downloaded to. */
  String generatePath(String uri);
  void setProgress(String uri, int progress);
  /**
   * Sets both fields in one call instead of two separate setter calls.
   */
  void setProgressAndStatus(String uri, int progress, CacheState status);
  void setCompleted(String uri, boolean completed);
  void setPosition(String uri, int positionMs);
  void setListener(StatusListener listener);
}
