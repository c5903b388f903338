/*
 * Runs a Runnable over and over on the main looper, posting the next run _intervalMs (1000 ms)
 * after each run finishes. start runs the task at once on the calling thread. Each run posts
 * itself again while _isRunning is true, and stop removes pending posts and clears the flag.
 */
package com.velbevik.tools;

import android.os.Handler;
import android.os.Looper;

public final class RepeatingTask {
    private Runnable _task;
    private Handler _handler;
    private int _intervalMs = 1000;
    private boolean _isRunning = false;

    public RepeatingTask(final Runnable task) {
        _handler = new Handler(Looper.getMainLooper());
        _task = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Locking on the instance, as start and stop do, means stop cannot clear the flag
                // between the check and the re-post.
                synchronized (RepeatingTask.this) {
                    if (_isRunning) {
                        _handler.postDelayed(this, _intervalMs);
                    }
                }
            }
        };
    }

    public synchronized void start() {
        if (_isRunning) {
            return;
        }
        _isRunning = true;
        _task.run();
    }

    public synchronized void stop() {
        // Removes pending posts; a run already in progress will not re-post itself.
        _handler.removeCallbacks(_task);
        _isRunning = false;
    }
}
