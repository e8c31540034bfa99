package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Receives the metadata fetched for a track.
 */
final class TrackMetadataCallback implements
		MetadataFetchTask.DownloadListener {
	final Audio330192 owner;
	final AudioItem item;
	
	TrackMetadataCallback (Audio330192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	} 

	/**
	 * Receives the metadata for the current track.
	 * 
	 * @param trackMetadata the metadata received
	 */   	
	@Override
	public final void onMetadataReceived (TrackMetadata trackMetadata) {
		// Hands the item and its metadata to the owner for display.
		this.owner.showTrackInfo (item, trackMetadata);
	}	
	
	/**
	 * Receives details of an error occurring while trying to download
	 * metadata.
	 * 
	 * @param uri the stream whose statistics could not be fetched
	 * @param errorCode the error code
	 */   	
	@Override
	public final void onError (String uri, int errorCode) {
		// Only error codes -3 and -1 store the uri in lastBadHtml. All other codes are ignored.
		if (errorCode == -3 ||
			errorCode == -1)			
			this.owner.lastBadHtml = uri;
	}
}
