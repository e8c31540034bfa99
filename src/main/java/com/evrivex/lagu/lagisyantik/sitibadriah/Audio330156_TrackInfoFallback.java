/*
 * Runnable that opens the owner's track info dialog when no TrackInfo is available. It fills only
 * the title and description from the item and leaves every other field blank.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330156_TrackInfoFallback
  implements Runnable
{
  final Audio330156 owner;
  final AudioItem item;

  Audio330156_TrackInfoFallback(Audio330156 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog as a null TrackInfo result, with only the item's title and description
    // filled in.
    owner.removeDialog(3);
    Audio330156.clearTrackInfo(owner);
    Audio330156.dismissTrackInfoProgress(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The fields are bound to views before showDialog(2), so the dialog opens with this item's
    // title rather than the previous one.
    Audio330156.bindTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
