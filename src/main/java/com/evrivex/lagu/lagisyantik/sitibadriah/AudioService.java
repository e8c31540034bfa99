package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Only the state type the playlist needs; the playback developer fills this service.
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
