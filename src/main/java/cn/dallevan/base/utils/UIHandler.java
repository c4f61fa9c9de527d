/*
 * Shares one lazily created main-looper Handler; post runs a Runnable on the UI thread.
 */
package cn.dallevan.base.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The Handler of the main looper.
 */
public class UIHandler {
    private static Handler handler;

    /**
     * Synchronized so that concurrent first calls create just one Handler.
     */
    public static synchronized Handler get() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void post(Runnable r) {
        get().post(r);
    }
}
