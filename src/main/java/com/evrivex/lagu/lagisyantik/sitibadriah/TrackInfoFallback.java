/*
 * Shows track info without fetched data: it removes dialog 3 and dismisses the progress indicator.
 * It keeps only the item's title and description, blanks artist, album, year and shoutcast, marks
 * track info as showing, then shows dialog 2.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Fallback for failing to get track info.
 */
final class TrackInfoFallback implements Runnable {
	final Audio330192 owner;
	final AudioItem item;
	
	TrackInfoFallback (Audio330192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.dismissTrackInfoProgress();
		this.owner.trackInfoTitle = item.title;					
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.bindTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);			
	}

}
