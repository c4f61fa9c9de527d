package cn.dallevan.base.download;

/**
 * Told about a download task's progress and state changes, on the thread that makes them.
 */
public interface DownloadCallback {

    /**
     * @param progress downloaded part in percent, told when it changes
     */
    void onProgress(int progress);

    /**
     * The task already has its new state.
     */
    void onStateChanged(DownloadTask task, DownloadTask.State oldState);
}
