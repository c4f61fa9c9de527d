/*
 * Pairs a stat's key values with its multi values. It keeps the objects it is given as they are,
 * so changes made to them later show through this body.
 */
package com.ds.base.wa.cache;

import java.util.HashMap;

/**
 * A built stat body: key values and multi values.
 */
public class WaBody {
    private final HashMap<String, String> keyValueMap;
    private final MultiValueBody multiValueBody;

    public WaBody(HashMap<String, String> keyValueMap, MultiValueBody multiValueBody) {
        this.keyValueMap = keyValueMap;
        this.multiValueBody = multiValueBody;
    }

    public boolean hasKeyValues() {
        return !keyValueMap.isEmpty();
    }

    public HashMap<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    public boolean hasMultiValues() {
        return multiValueBody.hasAny();
    }

    public MultiValueBody getMultiValueBody() {
        return multiValueBody;
    }
}
