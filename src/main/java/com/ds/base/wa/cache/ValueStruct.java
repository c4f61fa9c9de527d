package com.ds.base.wa.cache;

/** A value that replaces the one before it. */
public class ValueStruct {
    private final String value;

    public ValueStruct(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
