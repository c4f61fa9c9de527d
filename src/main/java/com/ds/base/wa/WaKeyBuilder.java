/*
 * Turns a stat name and its key values into one text key. The fields go into a sorted map, so the
 * same key values give the same text whatever order they were filled in.
 */
package com.ds.base.wa;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a multi value key from a name and key values: "name(k1:v1,k2:v2)", keys in order.
 */
public class WaKeyBuilder {
    private final String name;
    private final TreeMap<String, String> fields = new TreeMap<String, String>();

    private WaKeyBuilder(String name) {
        this.name = name;
    }

    public static WaKeyBuilder create(String name) {
        return new WaKeyBuilder(name);
    }

    public WaKeyBuilder fill(Map<String, String> keyValues) {
        if (keyValues != null) {
            // A later fill overwrites fields with the same key. A null map is ignored.
            fields.putAll(keyValues);
        }
        return this;
    }

    public String build() {
        if (fields.isEmpty()) {
            // With no fields the key is the bare name, without parentheses.
            return name;
        }
        StringBuilder sb = new StringBuilder(name).append('(');
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // A comma goes before every field except the first, which is found by the last
            // character still being '('. For example, name "ev" with fields {b:2, a:1} builds
            // "ev(a:1,b:2)".
            if (sb.charAt(sb.length() - 1) != '(') {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append(')').toString();
    }
}
