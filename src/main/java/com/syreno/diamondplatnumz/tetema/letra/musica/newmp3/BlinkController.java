package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(), e.g. to blink a view. */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The tick runs before the next one is posted.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking at once; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            // Posted rather than run directly, so even the first tick runs on the main thread, on
            // its next turn.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removes the pending tick. A tick that is already running still finishes.
        handler.removeCallbacks(loop);
    }
}
