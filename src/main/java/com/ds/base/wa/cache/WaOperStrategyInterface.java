package com.ds.base.wa.cache;

/**
 * Gives the data for a stat's keys.
 */
public interface WaOperStrategyInterface {
    String getData(String key);
}
