package com.ds.base.wa.cache;

/**
 * What one stat call is cached with: its category.
 */
public class WaCacheConfig {
    private final String category;

    WaCacheConfig(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
