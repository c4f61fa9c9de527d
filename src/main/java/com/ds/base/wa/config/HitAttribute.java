package com.ds.base.wa.config;

import com.ds.base.wa.WaBodyBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * What stats with a given ev_ct/ev_ac get: a sample policy (0 none, 1 by the server date, 2 by
 * the sample rate) and attribution fields put into their bodies.
 */
public class HitAttribute {
    public static final int POLICY_NONE = 0;
    public static final int POLICY_SERVER_DATE = 1;
    public static final int POLICY_RATE = 2;

    private final int samplePolicy;
    private final SampleHolder.SampleCache sampleCache;
    private final LinkedHashMap<String, String> attribution = new LinkedHashMap<String, String>();

    /** sampleRate n keeps one in n (policy 2). */
    public HitAttribute(int samplePolicy, int sampleRate) {
        this.samplePolicy = samplePolicy;
        this.sampleCache = new SampleHolder.SampleCache(sampleRate);
    }

    /** Adds an attribution field. */
    public HitAttribute put(String key, String value) {
        attribution.put(key, value);
        return this;
    }

    public int getSamplePolicy() {
        return samplePolicy;
    }

    public SampleHolder.SampleCache getSampleCache() {
        return sampleCache;
    }

    /** Puts the attribution fields into the body. */
    public void apply(String category, WaBodyBuilder content) {
        for (Map.Entry<String, String> e : attribution.entrySet()) {
            content.put(e.getKey(), e.getValue());
        }
    }

    public static class SampleHolder {
        private static volatile String cachedServerDate;

        /** The date that the last successful upload's answer carried. */
        public static String getCachedServerDate() {
            return cachedServerDate;
        }

        public static void setCachedServerDate(String date) {
            cachedServerDate = date;
        }

        /** One draw against the sample rate, kept for the process: in or out for all its stats. */
        public static class SampleCache {
            private static final Random RANDOM = new Random();
            private final int sampleRate;
            private Boolean hit;

            SampleCache(int sampleRate) {
                this.sampleRate = sampleRate;
            }

            public synchronized boolean isHit() {
                if (hit == null) {
                    hit = sampleRate <= 1 || RANDOM.nextInt(sampleRate) == 0;
                }
                return hit;
            }

            public int getSampleRate() {
                return sampleRate;
            }
        }
    }
}
