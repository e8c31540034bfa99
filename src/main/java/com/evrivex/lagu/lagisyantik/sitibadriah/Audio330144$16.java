package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Forwards fetched metadata to the activity. On error, the message is stored only for codes -3 and
 * -1; other codes are ignored.
 */
final class Audio330144$16 implements MetadataFetchTask.DownloadListener
{
    final AudioItem item;
    final Audio330144 this$0;

    Audio330144$16(Audio330144 audio330144, AudioItem audioitem)
    {
        this.this$0 = audio330144;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackmetadata)
    {
        Audio330144.access$3100(this.this$0, this.item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
            default:
                return;

            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                break;
        }
    }
}
