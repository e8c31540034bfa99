/*
 * Closes dialog 3 on the owner Audio330156 screen, then shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.widget.Toast;

final class Audio330156_ErrorToastTask
  implements Runnable
{
  final Audio330156 owner;

  Audio330156_ErrorToastTask(Audio330156 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
