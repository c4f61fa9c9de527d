package com.ds.base.wa.cache;

/**
 * What one stat call is cached with: its category, the dir type its lines are written to (the
 * main category's for a related one).
 */
public class WaCacheConfig {
    private final String category;
    private final int dirType;

    WaCacheConfig(String category, int dirType) {
        this.category = category;
        this.dirType = dirType;
    }

    public String getCategory() {
        return category;
    }

    public int getDirType() {
        return dirType;
    }
}
