/*
 * Runnable that builds the owner Audio330203 screen's track info dialog without any lookup result.
 * Title and description come from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330203_TrackInfoFallback implements Runnable {
    final Audio330203 owner;
    final AudioItem item;

    Audio330203_TrackInfoFallback(Audio330203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the path used when no track info is available; it shows only the item's own
        // title and description.
        this.owner.removeDialog(3);

        // Clearing runs first, so no field from a previous track is left behind.
        Audio330203.resetTrackInfo(this.owner);

        // This removes the progress dialog; dialog 2 shows the fields below once they are filled in.
        Audio330203.dismissTrackInfoProgress(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Views are updated before showDialog(2), so the dialog opens already showing the item's
        // title and description.
        Audio330203.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
