package com.ds.base.wa.dispatch;

import com.ds.base.wa.WaEntry;
import com.ds.base.wa.config.WaSetting;
import com.ds.base.wa.thread.ThreadHelper;

/**
 * Sends MSG_SYNC on the wa thread at the compress frequency, so the caches reach their files.
 */
public class Dispatcher {
    private static final int MSG_PERIODIC_SYNC = 11;
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            scheduleSync();
        }
    }

    private static void scheduleSync() {
        ThreadHelper.postDelayed(MSG_PERIODIC_SYNC, new Runnable() {
            @Override
            public void run() {
                WaEntry.sendMessage(WaEntry.MSG_SYNC);
                scheduleSync();
            }
        }, WaSetting.getCompressFrequency());
    }
}
