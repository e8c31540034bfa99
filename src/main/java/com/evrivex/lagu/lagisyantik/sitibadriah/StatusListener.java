/*
 * Callback through which the audio cache reports each state change of one cached URI, keyed by
 * that URI.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import com.evrivex.lagu.lagisyantik.sitibadriah.CacheItem.CacheState;

/**
 * Told of every status change of an audio cache entry, on the thread that made it.
 */
public interface StatusListener {
  void onStatusChanged(String uri, CacheState status);
}
