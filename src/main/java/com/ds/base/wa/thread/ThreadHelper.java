package com.ds.base.wa.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * The wa thread: uploads and scheduled work run on it, one task at a time.
 */
public class ThreadHelper {
    private static Handler handler;
    private static volatile long threadTime;

    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("wa");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static Looper getLooper() {
        return handler().getLooper();
    }

    /** Runs the task on the wa thread; what tags it (see remove). */
    public static void post(int what, Runnable task) {
        postDelayed(what, task, 0);
    }

    public static void postDelayed(int what, final Runnable task, long delayMillis) {
        Handler h = handler();
        Message msg = Message.obtain(h, new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    task.run();
                } finally {
                    threadTime = System.currentTimeMillis() - start;
                }
            }
        });
        msg.what = what;
        h.sendMessageDelayed(msg, delayMillis);
    }

    /** Drops the tasks tagged what that have not run yet. */
    public static void remove(int what) {
        handler().removeMessages(what);
    }

    /** How long the last task took on the wa thread, in ms. */
    public static long getThreadTime() {
        return threadTime;
    }
}
