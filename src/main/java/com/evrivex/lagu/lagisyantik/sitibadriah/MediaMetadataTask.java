/*
 * Passes the first uri to a MediaMetadataRetriever with an empty header map, and lets
 * readTrackInfo turn the retriever into a TrackInfo. Any RuntimeException yields null, and the
 * retriever is released on every path. onPostExecute passes the result to the listener, null
 * included.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri: a file path or a remote URL.
 */
final class MediaMetadataTask extends MetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    MediaMetadataTask(final TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return (readTrackInfo(retriever));
        }
        catch (RuntimeException e)
        {
            // Not found or not readable as media.
            return (null);
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
