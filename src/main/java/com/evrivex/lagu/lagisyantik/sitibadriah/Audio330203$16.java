package com.evrivex.lagu.lagisyantik.sitibadriah;

final class Audio330203$16 implements MetadataFetchTask.DownloadListener {
    final Audio330203 owner;
    final AudioItem item;

    Audio330203$16(Audio330203 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata result) {
        Audio330203.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String badHtml, int downloadResult) {
        // Only results -3 and -1 store the HTML. Other results leave lastBadHtml unchanged.
        if ((downloadResult == -3) || (downloadResult == -1)) {
            this.owner.lastBadHtml = badHtml;
        }
    }
}
