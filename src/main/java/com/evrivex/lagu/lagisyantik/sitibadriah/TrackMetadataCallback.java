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
	 * @param header the text received
	 * @param faultCode the fault code as an int
	 */   	
	@Override
	public final void onError (String header, int faultCode) {
		// Only fault codes -3 and -1 store the header in lastBadHtml. All other codes are ignored.
		if (faultCode == -3 ||
			faultCode == -1)			
			this.owner.lastBadHtml = header;
	}
}
