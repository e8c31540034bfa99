package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330144$18
    implements Runnable
{

    final AudioItem item;
    final Audio330144 this$0;

    Audio330144$18(Audio330144 audio330144, AudioItem audioitem)
    {
        this.this$0 = audio330144;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as the track-info listener with no info. Here access$5300 runs before the
        // fields are filled.
        this.this$0.removeDialog(3);
        Audio330144.access$5100(this.this$0);
        Audio330144.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio330144.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
