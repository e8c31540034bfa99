package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330156$16
  implements MetadataFetchTask.DownloadListener
{
  final Audio330156 this$0;
  final AudioItem val$a;

  Audio330156$16(Audio330156 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onMetadataReceived(TrackMetadata metadata)
  {
    Audio330156.access$3100(this$0, val$a, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -1 and -3 fall through and keep the returned HTML in lastBadHtml. All other
    // codes are ignored.
    switch (errorCode) {
    default:
      return;
    case -1:
    case -3:
    }
    this$0.lastBadHtml = html;
  }
}
