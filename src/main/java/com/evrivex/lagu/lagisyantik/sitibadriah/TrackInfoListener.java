/*
 * Single-method callback that delivers a track's tags once reading them has finished.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Receives the tags read by AssetMetadataTask or MediaMetadataTask, on the UI thread. Null means the
 * track could not be read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
