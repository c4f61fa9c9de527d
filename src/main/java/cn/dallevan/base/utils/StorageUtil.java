/*
 * Storage lookups: the app's private data directory, and whether shared external storage is
 * mounted.
 */
package cn.dallevan.base.utils;

import android.os.Environment;

public class StorageUtil {

    /**
     * The app's private data directory, e.g. /data/data/<package>.
     */
    public static String getDataPath() {
        return AppContextHelper.appContext().getApplicationInfo().dataDir;
    }

    /**
     * True only for a read-write mount; MEDIA_MOUNTED_READ_ONLY gives false.
     */
    public static boolean isSDCardMouted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
