package cn.dallevan.base.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package.
 */
public class RHelper {

    public static int getString(String name) {
        Context context = AppContextHelper.appContext();
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
