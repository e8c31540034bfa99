/*
 * Repeats a callback on the main looper every 500 ms. start() schedules the first tick one period
 * later, each tick reschedules itself, and stop() removes the pending tick.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). Starting it again
 * while it runs, or stopping it while it does not, changes nothing.
 */
public class BlinkController {
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        // Clearing the flag lets a later start() schedule the loop again.
        running = false;
        handler.removeCallbacks(loop);
    }
}
