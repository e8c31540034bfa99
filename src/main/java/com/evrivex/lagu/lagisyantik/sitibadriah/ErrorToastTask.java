/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
	final Audio330192 owner;
	
	ErrorToastTask (Audio330192 owner) {
		this.owner = owner;
	}

    @Override
    public final void run () {
		this.owner.removeDialog (3);
		Toast.makeText (this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }	
}
