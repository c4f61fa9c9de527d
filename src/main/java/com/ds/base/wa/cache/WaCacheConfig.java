package com.ds.base.wa.cache;

/**
 * What one stat call is cached with: its category, the dir type its lines are written to (the
 * main category's for a related one) and the item it was recorded with.
 */
public class WaCacheConfig {
    private final String category;
    private final int dirType;
    private final WaOperStrategyInterface strategy;

    WaCacheConfig(String category, int dirType, WaOperStrategyInterface strategy) {
        this.category = category;
        this.dirType = dirType;
        this.strategy = strategy;
    }

    public String getCategory() {
        return category;
    }

    public int getDirType() {
        return dirType;
    }

    public WaOperStrategyInterface getStrategy() {
        return strategy;
    }
}
