/*
 * Keeps named long counters in memory and saves them to the private "wa_component" shared
 * preferences. init must run first: it sets the context, and flush does nothing while no context
 * is set. All methods are synchronized on the single instance, so counter updates from different
 * threads do not interleave.
 */
package com.ds.base.wa.component;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters, loaded by init and kept across runs by flush.
 */
public class ComponentManager {
    private static final ComponentManager instance = new ComponentManager();

    private final HashMap<String, Long> values = new HashMap<String, Long>();
    private Context context;

    public static ComponentManager getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("wa_component", Context.MODE_PRIVATE);
    }

    public synchronized void init(Context context) {
        this.context = context;
        // Counters added before init are dropped, and only Long values from the preferences are
        // loaded.
        values.clear();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (e.getValue() instanceof Long) {
                values.put(e.getKey(), (Long) e.getValue());
            }
        }
    }

    public synchronized long getValue(String name, long defValue) {
        Long value = values.get(name);
        return value != null ? value : defValue;
    }

    /** Adds delta to the counter; a counter not yet there starts from initValue, or 0 if null. */
    public synchronized void addValue(String name, long delta, Long initValue) {
        Long value = values.get(name);
        long base = value != null ? value : (initValue != null ? initValue : 0);
        // For example, an absent counter with initValue 5 and delta 3 becomes 8, and with a null
        // initValue it becomes 3.
        values.put(name, base + delta);
    }

    public synchronized void flush() {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, Long> e : values.entrySet()) {
            editor.putLong(e.getKey(), e.getValue());
        }
        // commit writes synchronously, so the counters are on disk when flush returns.
        editor.commit();
    }
}
