package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.widget.Toast;

final class Audio330144$19 implements Runnable
{
    final Audio330144 this$0;

    Audio330144$19(Audio330144 audio330144)
    {
        this.this$0 = audio330144;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Removes dialog 3, then shows a toast with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
