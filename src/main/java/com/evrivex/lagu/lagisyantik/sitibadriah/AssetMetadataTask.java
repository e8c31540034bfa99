/*
 * Reads a bundled track's tags in the background with MediaMetadataRetriever and hands the
 * resulting TrackInfo, or null on failure, to a listener on the main thread. The descriptor and
 * retriever are released in every case.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    /**
     * Called in onPostExecute with the result, also when it is null.
     */
    private final TrackInfoListener listener;

    AssetMetadataTask(final TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is read; its start offset and length select the asset's bytes
        // inside the file the descriptor points to.
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return (readTrackInfo(retriever));
        }
        catch (RuntimeException e)
        {
            // Not readable as media.
            return (null);
        }
        finally
        {
            // Runs on both the success and failure paths, so the retriever and descriptor are
            // released even when reading throws.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
