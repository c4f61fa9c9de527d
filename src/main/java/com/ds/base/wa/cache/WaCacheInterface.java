package com.ds.base.wa.cache;

import com.ds.base.wa.WaEntry;

/**
 * A category's cache.
 */
public interface WaCacheInterface {
    /** Sets the main category's cache: this cache's lines are written with the main's. */
    void setRelatedCache(WaCacheInterface relatedCache);

    void putData(WaCacheItemInterface item, WaCacheConfig config, WaBody body, String... keys);

    /** Sends one stat at once as a single line; the callback gets the result. */
    void uploadData(WaCacheItemInterface item, WaEntry.IUploadCallback<Object> callback, boolean allowEmptyUuid,
            WaCacheConfig config, WaBody body, String... keys);

    void pushTime(String key);

    /** The ms since pushTime(key), or -1 without one. */
    long pullTime(String key);

    /** Writes the cached entries into a file and empties the cache. */
    void flush();
}
