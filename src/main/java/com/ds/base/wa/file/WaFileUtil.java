package com.ds.base.wa.file;

import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.config.WaCategoryConfig;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The wa files under the app's files dir: a dir per dir type, "uploading" and "uploaded".
 */
public class WaFileUtil {
    /** Cached files older than this are obsolete. */
    private static final long MAX_FILE_AGE = 7 * 24 * 3600 * 1000L;
    private static final AtomicInteger sequence = new AtomicInteger();

    public static File getRoot() {
        return new File(WaApplication.getContext().getFilesDir(), "wa");
    }

    private static String dir(String name) {
        File dir = new File(getRoot(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getPath(int type) {
        return dir("d" + type);
    }

    public static String getUploadingPath() {
        return dir("uploading");
    }

    public static String getUploadedPath() {
        return new File(getRoot(), "uploaded").getPath();
    }

    /** A new file of the category in the dir of the type; the name starts with the category. */
    public static File newFile(int type, String category) {
        return new File(getPath(type), category + "_" + System.currentTimeMillis() + "_" + sequence.incrementAndGet());
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Deletes obsolete cached files, counted per dir type as "sv_obs_" + type. */
    public static void cleanObsoleteFiles(HashMap<String, String> deletedFiles) {
        long now = System.currentTimeMillis();
        for (int type : WaCategoryConfig.dirTypes) {
            File[] files = new File(getPath(type)).listFiles();
            int count = 0;
            if (files != null) {
                for (File file : files) {
                    if (now - file.lastModified() > MAX_FILE_AGE && file.delete()) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                deletedFiles.put("sv_obs_" + type, String.valueOf(count));
            }
        }
    }
}
