package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330156$18
  implements Runnable
{
  final Audio330156 this$0;
  final AudioItem val$a;

  Audio330156$18(Audio330156 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog as a null TrackInfo result, with only the item's title and description
    // filled in.
    this$0.removeDialog(3);
    Audio330156.access$5100(this$0);
    Audio330156.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio330156.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
