/*
 * A Runnable that shows the owner's track info dialog for one item when there is no tag lookup
 * result. Only the title and description come from the item; artist, album, year and shoutcast
 * text are left blank. It touches dialogs and views, so it belongs on the thread that owns them,
 * for example posted to a Handler created there.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330144_TrackInfoFallback
    implements Runnable
{

    final AudioItem item;
    final Audio330144 owner;

    Audio330144_TrackInfoFallback(Audio330144 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same result as the track-info listener with no info. Here dismissTrackInfoProgress runs
        // before the fields are filled.
        this.owner.removeDialog(3);
        Audio330144.clearTrackInfo(this.owner);
        Audio330144.dismissTrackInfoProgress(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio330144.bindTrackInfoViews(this.owner);
        // Raised before showDialog(2), so preparing the dialog finds the flag already set.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
