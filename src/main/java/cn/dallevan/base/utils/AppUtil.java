package cn.dallevan.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Tells a first start after a new install or an over-install from the package's update time and
 * the one kept by saveUpLastTime.
 */
public class AppUtil {
    private static final String PREFS = "dallevan";
    private static final String KEY_LAST_UPDATE = "last_update_time";

    private static SharedPreferences prefs() {
        return AppContextHelper.appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static PackageInfo packageInfo() {
        Context context = AppContextHelper.appContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * No update time kept yet: nothing has run since the install.
     */
    public static boolean isFirstStartNewInstall() {
        return !prefs().contains(KEY_LAST_UPDATE);
    }

    /**
     * A kept update time that differs from the package's: the app was installed over.
     */
    public static boolean isFirstStartAfterOverWrite() {
        PackageInfo info = packageInfo();
        long kept = prefs().getLong(KEY_LAST_UPDATE, -1);
        return info != null && kept != -1 && kept != info.lastUpdateTime;
    }

    public static void saveUpLastTime() {
        PackageInfo info = packageInfo();
        if (info != null) {
            prefs().edit().putLong(KEY_LAST_UPDATE, info.lastUpdateTime).commit();
        }
    }

    public static String getApplicationName() {
        Context context = AppContextHelper.appContext();
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }
}
