package cn.dallevan.base.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class FileUtil {

    /**
     * Adds the files under dir that the filter accepts to result, descending into the directories
     * it accepts.
     */
    public static void listFiles(File dir, List<File> result, FileFilter filter) {
        File[] children = dir.listFiles(filter);
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, result, filter);
            } else {
                result.add(child);
            }
        }
    }
}
