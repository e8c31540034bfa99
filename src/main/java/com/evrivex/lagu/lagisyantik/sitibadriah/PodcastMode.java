package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * How podcast tracks are played: STREAM plays them from their URL.
 */
public enum PodcastMode { STREAM }
