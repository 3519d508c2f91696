/*
 * Repeats tick every interval milliseconds on the looper of the thread that created the timer. A
 * caller sets running and posts task to start it, and clearing running ends the loop at its next
 * run.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.os.Handler;

/**
 * Runs a tick every interval while running is set: the task posts itself again after each tick.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
