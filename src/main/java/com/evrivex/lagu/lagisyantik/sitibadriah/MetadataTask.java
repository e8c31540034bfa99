/*
 * Shared helpers for the background tasks that load track details. readTrackInfo pulls the title,
 * artist, album and year tags from a retriever whose source is already set. release frees the
 * retriever once reading is done and swallows the IOException its release may throw.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that fetches what the track info dialog shows. A cancelled task calls no listener.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads the tags of the retriever's source; a tag the source lacks is null.
     */
    static TrackInfo readTrackInfo(final MediaMetadataRetriever retriever)
    {
        return (new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
    }

    static void release(final MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing is left to free.
        }
    }
}
