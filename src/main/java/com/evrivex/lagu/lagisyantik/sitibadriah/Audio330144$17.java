package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330144$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio330144 this$0;

    Audio330144$17(Audio330144 audio330144, AudioItem audioitem)
    {
        this.this$0 = audio330144;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the collected track fields.
        this.this$0.removeDialog(3);
        Audio330144.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackinfo gives blank artist, album and year, so these fields are never null
        // here.
        if (trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio330144.access$4900(this.this$0);
        // The flag is set before showDialog(2), so the dialog sees it as true.
        this.this$0.showingTrackInfo = true;
        Audio330144.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
