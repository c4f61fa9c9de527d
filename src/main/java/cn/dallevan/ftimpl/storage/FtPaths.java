package cn.dallevan.ftimpl.storage;

import cn.dallevan.base.utils.AppContextHelper;

import java.io.File;

/**
 * The SDK's folders under the app's external and internal storage, fixed when first used.
 */
public class FtPaths {
    public static final String EXTERNAL_DIR =
            new File(AppContextHelper.appContext().getExternalFilesDir(null), "ftsdk").getPath();
    public static final String INTERNAL_DIR =
            new File(AppContextHelper.appContext().getFilesDir(), "ftsdk").getPath();
}
