/*
 * Turns one finished tag lookup into the owner's track info dialog. The owner's fetch state is
 * cleared through clearTrackInfo. The item supplies the title and description, and the lookup
 * supplies artist, album and year. bindTrackInfoViews then pushes these fields into the views
 * before dismissTrackInfoProgress and showDialog(2) run.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330144_TrackInfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio330144 owner;

    Audio330144_TrackInfoCallback(Audio330144 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the collected track fields.
        this.owner.removeDialog(3);
        Audio330144.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo gives blank artist, album and year.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // A tag lookup brings no stream statistics, so this field is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio330144.bindTrackInfoViews(this.owner);
        // The flag is set before showDialog(2), so the dialog sees it as true.
        this.owner.showingTrackInfo = true;
        Audio330144.dismissTrackInfoProgress(this.owner);
        this.owner.showDialog(2);
    }
}
