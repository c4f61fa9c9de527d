package com.ds.base.wa.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ds.base.wa.app.WaApplication;

/**
 * Quotas, times, counts, intervals and sizes, kept in shared preferences. Times and intervals
 * are in ms, sizes and quotas in bytes.
 */
public class WaSetting {
    private static final long DEFAULT_UPLOAD_INTERVAL = 10 * 60 * 1000L;
    private static final long MOBILE_UPLOAD_INTERVAL = 30 * 60 * 1000L;
    private static final long UPLOAD_DELAY = 30 * 1000L;
    private static final long MAX_QUOTA = 50 * 1024L;
    private static final long WIFI_MAX_UPLOAD_SIZE = 512 * 1024L;
    private static final long DEFAULT_COMPRESS_FREQUENCY = 60 * 1000L;

    private static volatile boolean autoDisableUploadByService;

    private static SharedPreferences prefs() {
        return WaApplication.getContext().getSharedPreferences("wa_setting", Context.MODE_PRIVATE);
    }

    private static long get(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    private static void set(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    /** Whether service uploads stop once they have failed too often (see isServiceUploadDisabled). */
    public static void setAutoDisableUploadByService(boolean autoDisable) {
        autoDisableUploadByService = autoDisable;
    }

    public static boolean isServiceUploadDisabled() {
        return autoDisableUploadByService && getDisableServiceUploadDate() > 0;
    }

    /** The upload interval on wifi: the upload frequency's seconds once set. */
    public static long getUploadInterval() {
        long seconds = get("upload_frequency", 0);
        return seconds > 0 ? seconds * 1000 : DEFAULT_UPLOAD_INTERVAL;
    }

    public static void setUploadFrequency(int seconds) {
        set("upload_frequency", seconds);
    }

    public static long getMobileUploadInterval() {
        return MOBILE_UPLOAD_INTERVAL;
    }

    public static long getUploadDelay() {
        return UPLOAD_DELAY;
    }

    /** How often the caches are written into files. */
    public static long getCompressFrequency() {
        long frequency = get("compress_frequency", 0);
        return frequency > 0 ? frequency : DEFAULT_COMPRESS_FREQUENCY;
    }

    public static void setCompressFrequency(long frequency) {
        set("compress_frequency", frequency);
    }

    public static long getLastUploadedTime() {
        return get("last_uploaded_time", 0);
    }

    public static void setLastUploadedTime(long time) {
        set("last_uploaded_time", time);
    }

    public static long getLastRealUploadedTime() {
        return get("last_real_uploaded_time", 0);
    }

    public static void setLastRealUploadedTime(long time) {
        set("last_real_uploaded_time", time);
    }

    /** The mobile quota left; full at first. */
    public static long getQuota() {
        return get("quota", MAX_QUOTA);
    }

    public static void setQuota(long quota) {
        set("quota", quota);
    }

    public static long getMaxQuota() {
        return MAX_QUOTA;
    }

    public static long getWifiMaxUploadSize() {
        return WIFI_MAX_UPLOAD_SIZE;
    }

    /** Failed uploads in a row, of any kind. */
    public static int getUploadErrorCount() {
        return (int) get("upload_error_count", 0);
    }

    public static void setUploadErrorCount(int count) {
        set("upload_error_count", count);
    }

    /** The service upload fail count. */
    public static long getUploadFailCount() {
        return get("upload_fail_count", 0);
    }

    public static void setUploadFailCount(long count) {
        set("upload_fail_count", count);
    }

    public static long getDisableServiceUploadDate() {
        return get("disable_service_upload_date", 0);
    }

    public static void setDisableServiceUploadDate(long date) {
        set("disable_service_upload_date", date);
    }

    public static void clearDisableServiceUploadDate() {
        prefs().edit().remove("disable_service_upload_date").commit();
    }

    /** Service uploads start again from no failures. */
    public static void resetServiceUpload() {
        setUploadFailCount(0);
    }
}
