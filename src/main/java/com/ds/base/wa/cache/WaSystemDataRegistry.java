/*
 * Looks up system data values from registered providers in registration order. All access to the
 * list is done under its lock.
 */
package com.ds.base.wa.cache;

import com.ds.base.wa.WaEntry;

import java.util.ArrayList;

/**
 * The game's system data: the first registered one that has a key gives its value.
 */
public class WaSystemDataRegistry {
    private static final ArrayList<WaEntry.WaSystemData> registered = new ArrayList<WaEntry.WaSystemData>();

    public static void register(WaEntry.WaSystemData systemData) {
        synchronized (registered) {
            // Null and a provider already registered, by equals, are ignored, so the earliest
            // registration keeps its priority.
            if (systemData != null && !registered.contains(systemData)) {
                registered.add(systemData);
            }
        }
    }

    public static String getData(String key) {
        synchronized (registered) {
            for (WaEntry.WaSystemData systemData : registered) {
                String value = systemData.getData(key);
                // A provider answering null passes the key on to the next one; if every provider
                // answers null, the result is null.
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
