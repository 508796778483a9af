/*
 * Each run of task calls the action first and reposts task interval ms later only while running is
 * still true, so clearing running, even from inside the action, ends the chain.
 */
package com.renvafen.ufashifa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The owner posts task to
 * start and removes it to stop.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable task;
    boolean running;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
