package cn.dallevan.base.download;

import cn.dallevan.base.file.DestPath;
import cn.dallevan.base.file.FileHandle;

/**
 * What DownloadManager.init needs: where the task list is kept, the directory that downloads go
 * to when start gets no destination, whether tasks that were downloading resume at init, and how
 * many tasks download at once.
 */
public class DownloadConfig {
    private final FileHandle taskFile;
    private final DestPath defaultDestPath;
    private final boolean autoRestore;
    private final int maxConcurrent;

    public DownloadConfig(FileHandle taskFile, DestPath defaultDestPath, boolean autoRestore, int maxConcurrent) {
        this.taskFile = taskFile;
        this.defaultDestPath = defaultDestPath;
        this.autoRestore = autoRestore;
        this.maxConcurrent = maxConcurrent;
    }

    public FileHandle getTaskFile() {
        return taskFile;
    }

    public DestPath getDefaultDestPath() {
        return defaultDestPath;
    }

    public boolean isAutoRestore() {
        return autoRestore;
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }
}
