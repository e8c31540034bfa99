package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330156$17
  implements TrackInfoListener
{
  final Audio330156 this$0;
  final AudioItem val$a;

  Audio330156$17(Audio330156 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio330156.access$5100(this$0);
    this$0.trackInfoTitle = val$a.title;
    // Without info, artist, album and year are cleared so values from an earlier track are not
    // shown. Title and description always come from the item.
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio330156.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio330156.access$5300(this$0);
    this$0.showDialog(2);
  }
}
