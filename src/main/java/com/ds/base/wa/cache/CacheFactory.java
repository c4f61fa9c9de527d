/*
 * Makes category caches and registers each one with CacheFlusher, so that a global flush reaches
 * it.
 */
package com.ds.base.wa.cache;

public class CacheFactory {

    public static WaCacheInterface createCache(String category) {
        WaCache cache = new WaCache(category);
        CacheFlusher.register(cache);
        return cache;
    }

    public static WaCacheConfig createConfig(String category, WaCacheInterface cache,
            WaOperStrategyInterface strategy) {
        return new WaCacheConfig(category);
    }
}
