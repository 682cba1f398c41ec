package com.galtator.kifu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Autoplay: while started, steps the viewer forward with MainActivity.toNext on the main thread.
 */
public class Player {
    private final MainActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private long interval;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            activity.toNext(null);
            // toNext calls stop() at the end of the line; then no further step is posted.
            if (running) handler.postDelayed(this, interval);
        }
    };

    public Player(MainActivity activity) {
        this.activity = activity;
    }

    public void start() {
        // The drawer's speed 1..20 gives an interval of 2000 ms / speed (2 s down to 0.1 s).
        int speed = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("speed", 1);
        interval = 2000 / speed;
        // Dropping a pending step first keeps a second start() from running two chains.
        handler.removeCallbacks(step);
        running = true;
        handler.postDelayed(step, interval);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
