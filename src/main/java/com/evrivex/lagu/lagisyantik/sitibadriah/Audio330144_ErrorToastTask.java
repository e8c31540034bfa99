/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched. It uses the owner as the toast's context.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.widget.Toast;

final class Audio330144_ErrorToastTask implements Runnable
{
    final Audio330144 owner;

    Audio330144_ErrorToastTask(Audio330144 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
