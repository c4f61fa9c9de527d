/*
 * Returns the package name of the application context from AppContextHelper.
 */
package cn.dallevan.base.utils;

public class PackageUtil {

    public static String getPackageName() {
        return AppContextHelper.appContext().getPackageName();
    }
}
