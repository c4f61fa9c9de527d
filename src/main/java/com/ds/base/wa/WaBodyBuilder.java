/*
 * Collects one stat's body in two parts: plain key values, which tell cached entries apart, and a
 * MultiValueBody of pv counts, values, sums, longs and added longs, which get aggregated. Every
 * setter writes straight into the builder's own maps and returns the builder so calls can be
 * chained. build() hands out copies, so the builder can keep changing after a build without
 * touching the bodies it already returned.
 */
package com.ds.base.wa;

import com.ds.base.wa.cache.MultiValueBody;
import com.ds.base.wa.cache.SumStruct;
import com.ds.base.wa.cache.ValueStruct;
import com.ds.base.wa.cache.WaBody;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a stat's body: key values (which tell entries apart) and multi values (which are
 * aggregated).
 */
public class WaBodyBuilder {
    private final HashMap<String, String> keyValues = new HashMap<String, String>();
    private final MultiValueBody multiValues = new MultiValueBody();

    public static WaBodyBuilder create() {
        return new WaBodyBuilder();
    }

    public WaBodyBuilder put(String key, String value) {
        keyValues.put(key, value);
        return this;
    }

    public WaBodyBuilder putAll(Map<String, String> map) {
        keyValues.putAll(map);
        return this;
    }

    public WaBodyBuilder setEventCategory(String category) {
        return put("ev_ct", category);
    }

    public WaBodyBuilder setEventAction(String action) {
        return put("ev_ac", action);
    }

    public WaBodyBuilder putPv(String key, String count) {
        multiValues.getPvs().put(key, count);
        return this;
    }

    public WaBodyBuilder addPv(String key, int num) {
        // The stored count is parsed with MultiValueBody.toLong, so a missing or non-numeric count
        // starts from 0: "3" then addPv(key, 2) gives "5", and "abc" then addPv(key, 2) gives "2".
        multiValues.getPvs().put(key, String.valueOf(MultiValueBody.toLong(multiValues.getPvs().get(key)) + num));
        return this;
    }

    public WaBodyBuilder putValue(String key, String value) {
        multiValues.getValues().put(key, new ValueStruct(value));
        return this;
    }

    public WaBodyBuilder putSum(String key, long sum, long count, long max) {
        multiValues.getSums().put(key, new SumStruct(sum, count, max));
        return this;
    }

    public WaBodyBuilder putLong(String key, long value) {
        multiValues.getLongs().put(key, value);
        return this;
    }

    public WaBodyBuilder addLong(String key, long value) {
        Long old = multiValues.getAddedLongs().get(key);
        // The first call for a key stores the value as it is; later calls add to it, so addLong(k,
        // 4) then addLong(k, 6) leaves 10.
        multiValues.getAddedLongs().put(key, old == null ? value : old + value);
        return this;
    }

    public boolean isEmpty() {
        return keyValues.isEmpty() && !multiValues.hasAny();
    }

    /** A copy of what has been put so far. */
    public WaBody build() {
        // The multi values are copied by merging into an empty body, so a pv count that is not a
        // number comes out as "0" in the built body.
        return new WaBody(new HashMap<String, String>(keyValues), multiValues.copy());
    }
}
