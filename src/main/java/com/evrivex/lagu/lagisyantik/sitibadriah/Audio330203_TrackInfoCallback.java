/*
 * Receives the TrackInfo result for one AudioItem and builds the owner Audio330203 screen's track
 * info dialog from it. Artist, album and year come from the result, and title and description come
 * from the item. The fields are then pushed to the views and dialog 2 is shown.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330203_TrackInfoCallback implements TrackInfoListener {
    final Audio330203 owner;
    final AudioItem item;

    Audio330203_TrackInfoCallback(Audio330203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        this.owner.removeDialog(3);

        // The reset runs before any field is set, so values from a previous track cannot leak into
        // this one.
        Audio330203.resetTrackInfo(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping stale values.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, whether or not a result arrived.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Views are updated and showingTrackInfo is set before the dialog opens, so dialog 2 never
        // shows stale text.
        Audio330203.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio330203.dismissTrackInfoProgress(this.owner);
        this.owner.showDialog(2);
    }
}
