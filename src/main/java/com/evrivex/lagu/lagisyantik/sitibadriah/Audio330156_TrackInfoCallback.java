/*
 * Receives the TrackInfo result for one AudioItem and turns it into the owner screen's track info
 * dialog. It fills the owner's trackInfo fields, taking title and description from the item and
 * artist, album and year from the result. It then binds those fields to views and shows dialog 2.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330156_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio330156 owner;
  final AudioItem item;

  Audio330156_TrackInfoCallback(Audio330156 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    // The owner's fields are cleared first, so nothing from an earlier track survives into this
    // one.
    Audio330156.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // Without info, artist, album and year are cleared so values from an earlier track are not
    // shown. Title and description always come from the item.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast is always blank on this path.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Views are bound before showDialog(2), so the dialog opens with this item's values.
    Audio330156.bindTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    Audio330156.dismissTrackInfoProgress(owner);
    owner.showDialog(2);
  }
}
