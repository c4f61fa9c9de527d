package com.ds.base.wa.cache;

import com.ds.base.wa.config.WaCategoryConfig;

public class CacheFactory {

    public static WaCacheInterface createCache(String category) {
        WaCache cache = new WaCache(category);
        CacheFlusher.register(cache);
        return cache;
    }

    public static WaCacheConfig createConfig(String category, WaCacheInterface cache,
            WaOperStrategyInterface strategy) {
        String fileCategory = cache instanceof WaCache ? ((WaCache) cache).getFileCategory() : category;
        return new WaCacheConfig(category, WaCategoryConfig.getConfig(fileCategory).getDirType());
    }
}
