package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * Callback to receive the fetched track info. 
 */

final class TrackInfoCallback implements TrackInfoListener {
	final Audio330192 owner;
	final AudioItem item;
	
	TrackInfoCallback (Audio330192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Dialog 3 and the finished fetch are dropped, and every field is reset, so nothing from a
		// previous track shows.
		this.owner.removeDialog (3);
		this.owner.clearTrackInfo ();
		this.owner.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			// A null trackInfo gives empty strings rather than nulls for the bound views.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// bindTrackInfoViews binds nothing here; showDialog(2) binds the views in onPrepareDialog.
		this.owner.bindTrackInfoViews ();		
		this.owner.showingTrackInfo = true;
		this.owner.dismissTrackInfoProgress ();
		this.owner.showDialog (2);
	}
}
