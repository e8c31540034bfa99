/*
 * Error path for the owner Audio330203 screen's track info request. It is wrapped as a Runnable so
 * the caller decides when and on which thread it runs.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.widget.Toast;

final class Audio330203_ErrorToastTask implements Runnable {
    final Audio330203 owner;

    Audio330203_ErrorToastTask(Audio330203 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows the error toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
