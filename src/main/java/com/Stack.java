package com;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.provider.Settings;

import cn.dallevan.base.utils.AppContextHelper;

import java.util.List;

/**
 * The system calls that ApplicationUtil and DeviceUtil route through one place, made on the
 * services of AppContextHelper.
 */
public class Stack {

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        return AppContextHelper.activityManager().getRunningAppProcesses();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getDeviceId() {
        return AppContextHelper.telephonyManager().getDeviceId();
    }

    public static String secureGetString(ContentResolver resolver, String name) {
        return Settings.Secure.getString(resolver, name);
    }
}
