/*
 * Holds the aggregated part of a stat body in five maps, each with its own rule for combining.
 * merge adds pv counts, sums and added longs, and lets the incoming values and longs replace the
 * old ones. WaBodyBuilder fills the maps through the getters, and WaCache merges bodies into its
 * entries and reads the maps back to write lines. copy is simply a merge into an empty body.
 */
package com.ds.base.wa.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The aggregated part of a body: pv counts, values, sums, longs and added longs.
 */
public class MultiValueBody {
    /**
     * Insertion-ordered maps, so the fields of a written line keep the order in which they were
     * first put.
     */
    private final LinkedHashMap<String, String> pvs = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, ValueStruct> values = new LinkedHashMap<String, ValueStruct>();
    private final LinkedHashMap<String, SumStruct> sums = new LinkedHashMap<String, SumStruct>();
    private final LinkedHashMap<String, Long> longs = new LinkedHashMap<String, Long>();
    private final LinkedHashMap<String, Long> addedLongs = new LinkedHashMap<String, Long>();

    /**
     * The getters return the live maps, not copies; writing to them changes this body.
     */
    public Map<String, String> getPvs() {
        return pvs;
    }

    public Map<String, ValueStruct> getValues() {
        return values;
    }

    public Map<String, SumStruct> getSums() {
        return sums;
    }

    public Map<String, Long> getLongs() {
        return longs;
    }

    public Map<String, Long> getAddedLongs() {
        return addedLongs;
    }

    public boolean hasPvs() {
        return !pvs.isEmpty();
    }

    public boolean hasValues() {
        return !values.isEmpty();
    }

    public boolean hasSums() {
        return !sums.isEmpty();
    }

    public boolean hasLongs() {
        return !longs.isEmpty();
    }

    public boolean hasAddedLongs() {
        return !addedLongs.isEmpty();
    }

    public boolean hasAny() {
        return hasPvs() || hasValues() || hasSums() || hasLongs() || hasAddedLongs();
    }

    /**
     * The maps are rebuilt, but SumStruct and ValueStruct objects are shared with the original
     * body; SumStruct.add always returns a new object, so later merges into either body do not
     * change the other.
     */
    public MultiValueBody copy() {
        MultiValueBody copy = new MultiValueBody();
        copy.merge(this);
        return copy;
    }

    /** Aggregates other into this: pv counts, sums and added longs add up, values and longs replace. */
    void merge(MultiValueBody other) {
        for (Map.Entry<String, String> e : other.pvs.entrySet()) {
            // Both sides are parsed with toLong, so "3" merged with "4" gives "7", and a
            // non-numeric side counts as 0.
            pvs.put(e.getKey(), String.valueOf(toLong(pvs.get(e.getKey())) + toLong(e.getValue())));
        }
        values.putAll(other.values);
        for (Map.Entry<String, SumStruct> e : other.sums.entrySet()) {
            SumStruct old = sums.get(e.getKey());
            // For example, (sum 10, count 2, max 7) merged with (5, 1, 9) gives (15, 3, 9).
            sums.put(e.getKey(), old == null ? e.getValue() : old.add(e.getValue()));
        }
        longs.putAll(other.longs);
        for (Map.Entry<String, Long> e : other.addedLongs.entrySet()) {
            Long old = addedLongs.get(e.getKey());
            addedLongs.put(e.getKey(), old == null ? e.getValue() : old + e.getValue());
        }
    }

    /** A pv count as a number; a count that is not one counts 0. */
    public static long toLong(String count) {
        try {
            return count == null ? 0 : Long.parseLong(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
