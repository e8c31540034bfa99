/*
 * Listens for the metadata download of one AudioItem. A result is passed with the item to
 * Audio330156.showTrackInfo, and some errors store the failing uri in the owner's lastBadHtml.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330156_TrackMetadataCallback
  implements MetadataFetchTask.DownloadListener
{
  final Audio330156 owner;
  final AudioItem item;

  Audio330156_TrackMetadataCallback(Audio330156 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataReceived(TrackMetadata metadata)
  {
    Audio330156.showTrackInfo(owner, item, metadata);
  }

  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only error codes -1 and -3 fall through and keep the stream's uri in lastBadHtml. All other
    // codes are ignored.
    switch (errorCode) {
    default:
      return;
    case -1:
    case -3:
    }
    // Each matching error overwrites any uri stored earlier, so only the latest is kept.
    owner.lastBadHtml = uri;
  }
}
