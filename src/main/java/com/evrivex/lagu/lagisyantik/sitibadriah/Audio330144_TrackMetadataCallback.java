/*
 * Binds one stream item to the outcome of a MetadataFetchTask. On success it hands the owner, the
 * item and the metadata to the owner's static showTrackInfo, which does the display work. An error
 * only records the uri; nothing here shows or removes a dialog.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Forwards fetched metadata to the activity. On error, the stream's uri is stored only for codes -3
 * and -1; other codes are ignored.
 */
final class Audio330144_TrackMetadataCallback implements MetadataFetchTask.DownloadListener
{
    final AudioItem item;
    final Audio330144 owner;

    Audio330144_TrackMetadataCallback(Audio330144 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata metadata)
    {
        Audio330144.showTrackInfo(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode)
    {
        switch (errorCode)
        {
            default:
                return;

            case -3:
            case -1:
                this.owner.lastBadHtml = uri;
                break;
        }
    }
}
