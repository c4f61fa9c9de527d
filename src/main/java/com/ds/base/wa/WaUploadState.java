package com.ds.base.wa;

import java.util.HashMap;

/**
 * Upload results not yet reported: counts per result code ("up_" + code) and the bytes sent.
 */
public class WaUploadState {
    private static boolean uploaded;
    private static final HashMap<String, String> status = new HashMap<String, String>();

    public static synchronized boolean isUploaded() {
        return uploaded;
    }

    public static synchronized void setUploaded(boolean isUploaded) {
        uploaded = isUploaded;
    }

    /** Counts one upload's result code and size, and marks that an upload ran. */
    public static synchronized void onUploadResult(int code, long size) {
        add("up_" + code, 1);
        add("up_size", size);
        uploaded = true;
    }

    private static void add(String key, long n) {
        String old = status.get(key);
        status.put(key, String.valueOf((old == null ? 0 : Long.parseLong(old)) + n));
    }

    /** Takes the status gathered since the last call: it is reported once. */
    public static synchronized HashMap<String, String> getStatus() {
        HashMap<String, String> taken = new HashMap<String, String>(status);
        status.clear();
        return taken;
    }
}
