/*
 * Listens for the metadata download of one AudioItem for an Audio330203 screen. A result goes with
 * the item to Audio330203.showTrackInfo, and some error codes record the failing uri.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330203_TrackMetadataCallback implements MetadataFetchTask.DownloadListener {
    final Audio330203 owner;
    final AudioItem item;

    Audio330203_TrackMetadataCallback(Audio330203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata result) {
        // The item captured at construction is passed along, so the dialog shows the track that
        // was asked for.
        Audio330203.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only codes -3 and -1 store the uri. Other codes leave lastBadHtml unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadHtml = uri;
        }
    }
}
