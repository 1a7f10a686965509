/*
 * Each run posts itself again after interval while running stays true, so clearing running ends
 * the chain after the current tick, and stop also removes a run already queued.
 */
package com.music.millindgabasongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting runnable on handler and setting running; stop() ends the chain.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public final Runnable runnable;

    public BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public final void run() {
                // Checked at every tick, so a run posted while running is false does nothing.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
