package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.widget.Toast;

final class Audio330156$19
  implements Runnable
{
  final Audio330156 this$0;

  Audio330156$19(Audio330156 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
