package cn.dallevan.base.utils.persist;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed values that the game hands the SDK at its start (game id, channel id, versions, ...), kept
 * for the life of the process.
 */
public class PersistStore {
    private static final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public static synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * The stored value, or defValue when none is stored. The value must be of defValue's type.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key, T defValue) {
        Object value = values.get(key);
        return value == null ? defValue : (T) value;
    }
}
