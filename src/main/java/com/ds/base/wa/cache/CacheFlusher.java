package com.ds.base.wa.cache;

import com.ds.base.wa.thread.ThreadHelper;

import java.util.ArrayList;

/**
 * Flushes every category's cache into files.
 */
public class CacheFlusher {
    private static final int MSG_FLUSH = 12;
    /**
     * Holds every cache made by CacheFactory; caches are added here and never removed.
     */
    private static final ArrayList<WaCacheInterface> caches = new ArrayList<WaCacheInterface>();

    static void register(WaCacheInterface cache) {
        synchronized (caches) {
            caches.add(cache);
        }
    }

    /** Flushes on the calling thread when sync, else on the wa thread. */
    public static void flush(boolean sync) {
        if (!sync) {
            // An async flush only posts a task tagged MSG_FLUSH to the wa thread; that task later
            // runs the same flush synchronously.
            ThreadHelper.post(MSG_FLUSH, new Runnable() {
                @Override
                public void run() {
                    flush(true);
                }
            });
            return;
        }
        ArrayList<WaCacheInterface> all;
        synchronized (caches) {
            // The list is copied under its lock, and each cache flushes outside it, so register
            // can run while caches write their files.
            all = new ArrayList<WaCacheInterface>(caches);
        }
        for (WaCacheInterface cache : all) {
            cache.flush();
        }
    }
}
