/*
 * Keeps one process-wide Context in a static field and hands out its resources, content resolver
 * and system services. init must run before any other method, because each of them dereferences
 * the stored context and throws NullPointerException while it is null.
 */
package cn.dallevan.base.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

/**
 * Holds the application context that the game hands in, and the system services taken from it.
 */
public class AppContextHelper {
    private static Context appContext;

    /**
     * The application context is kept, never an Activity.
     */
    public static void init(Context context) {
        // Falls back to the given context when getApplicationContext returns null; a later init
        // replaces the stored one.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context appContext() {
        return appContext;
    }

    public static Resources resources() {
        return appContext.getResources();
    }

    public static ContentResolver contentResolver() {
        return appContext.getContentResolver();
    }

    public static ActivityManager activityManager() {
        // Each call asks the context again; nothing is cached here.
        return (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static TelephonyManager telephonyManager() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static WifiManager wifiManager() {
        return (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static WindowManager windowManager() {
        return (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }
}
