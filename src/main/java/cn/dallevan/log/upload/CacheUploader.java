/*
 * Uploads ready log files one at a time on a background pool, started either by a timer or by a
 * direct call. uploadPending checks for a session value, the remote config flag and a network,
 * flushes the caches so buffered records reach disk, and then lists the .log files and starts a
 * chain. Each step of the chain reads one file, renames it to .log.ing and sends it. The result
 * callback then deletes the file or marks it .log.fail, and queues the next step. pendingFiles and
 * the object's monitor keep two chains from running at once.
 */
package cn.dallevan.log.upload;

import cn.dallevan.base.config.ConfigManager;
import cn.dallevan.base.timer.HandlerTimer;
import cn.dallevan.base.log.LogHelper;
import cn.dallevan.base.stream.LineReader;
import cn.dallevan.base.taskpool.TaskPool;
import cn.dallevan.base.utils.ByteUtil;
import cn.dallevan.base.utils.CollectionUtil;
import cn.dallevan.base.utils.NetworkUtil;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.persist.PersistStore;
import cn.dallevan.base.utils.pref.PrefStore;
import cn.dallevan.log.LogConverter;
import cn.dallevan.log.LogFileManager;
import cn.dallevan.log.UploadConfig;
import cn.dallevan.log.model.LogRecord;
import cn.dallevan.log.cache.LogCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CacheUploader extends LogUploader {
    private HandlerTimer.AsyncHandlerTimer scheduler = new HandlerTimer.AsyncHandlerTimer();
    private final LogFileManager fileNaming;
    /**
     * The batch of a running upload chain; null when no chain runs, also while its last file is
     * still being sent.
     */
    private List<File> pendingFiles;

    public CacheUploader(LogCache cache, LogFileManager fileNaming) {
        super(cache);
        this.fileNaming = fileNaming;
        // Turns .log.ing and .log.fail files left from an earlier run back into .log on the pool,
        // so that a later pass sends them.
        recoverOnStart();
    }

    public void start() {
        scheduler.schedule(getIntervalMillis(), createUploadTask());
    }

    public void stop() {
        scheduler.cancel();
    }

    private long getIntervalMillis() {
        UploadConfig config = ConfigManager.getInstance().get(UploadConfig.class);
        // Example: an interval of 30 seconds gives 30000 milliseconds.
        return config.getIntervalSeconds() * 1000;
    }

    private Runnable createUploadTask() {
        return new Runnable() {
            @Override
            public void run() {
                uploadPending();
            }
        };
    }

    private void recoverOnStart() {
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                fileNaming.recoverIngLogs();
                fileNaming.recoverFailLogs();
            }
        });
    }

    private boolean canUpload() {
        // All three must hold: a non-empty session value, a saved true flag for remote config, and
        // an available network.
        return !StringUtil.isEmpty(PrefStore.sessionPrefs.get("cn.dallevan.pref.si", null))
                && PersistStore.get("ft_remote_sysconfig_succ", Boolean.FALSE).booleanValue()
                && NetworkUtil.isNetworkAvailable();
    }

    public void uploadPending() {
        if (!canUpload()) {
            return;
        }

        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                // Flushing first writes buffered records out, so the listing below can include
                // them.
                cache.flush();
                LogHelper.d("CacheUploader:Timer fired.");
                // Lists only when no chain runs, so a running upload chain is not started twice.
                synchronized (CacheUploader.this) {
                    if (pendingFiles == null) {
                        pendingFiles = fileNaming.listReadyLogs();
                        uploadNext();
                    }
                }
            }
        });
    }

    /**
     * Sends at most one file per call. Each result callback calls this again through scheduleNext.
     * Files with no usable records are deleted and the next one is tried. With nothing left to
     * send, the chain ends.
     */
    private synchronized void uploadNext() {
        while (!CollectionUtil.isEmpty(pendingFiles)) {
            // Files are taken from the front in the order listReadyLogs returned them, which puts
            // external files before internal ones.
            File file = pendingFiles.remove(0);
            List<LogRecord> logs = readLogs(file);
            if (!CollectionUtil.isEmpty(logs)) {
                // The .ing name marks the file as in flight. If the process ends before a result
                // arrives, recoverOnStart turns it back into .log.
                file = fileNaming.renameToIng(file);
                sendLogs(logs, file);
                return;
            } else {
                // A file in which every line fails to parse or lacks a session value is removed,
                // along with its records.
                file.delete();
            }
        }
        // After the last file is sent, the loop returns early and leaves an empty list rather than
        // null. Only the callback's later call reaches this line, so a timer pass in between does
        // not list files again.
        pendingFiles = null;
    }

    private List<LogRecord> readLogs(File file) {
        final List<LogRecord> list = new ArrayList<LogRecord>();
        LineReader reader = new LineReader();
        reader.read(file, new LineReader.Callback() {
            @Override
            public void onDone() {
            }

            @Override
            public boolean onLine(String line, int lineNum) {
                // each line holds the bit-reversed JSON of one log as hex
                byte[] bytes = StringUtil.fromHexString(line);
                String json = new String(ByteUtil.reverseBit(bytes));
                LogRecord log = LogConverter.fromJson(json);
                // Lines that cannot be parsed, or whose record still lacks a session value, are
                // skipped one at a time.
                if (log != null && log.fillSiIfAbsent()) {
                    list.add(log);
                }
                return false;
            }
        });
        return list;
    }

    @Override
    protected void onUploadSuccess(List<LogRecord> logs, File fromFile) {
        // A null file means the logs came from upload(), so the base class handles them.
        if (fromFile != null) {
            fromFile.delete();
        } else {
            super.onUploadSuccess(logs, fromFile);
        }
        scheduleNext();
    }

    @Override
    protected void onUploadFailure(List<LogRecord> logs, File fromFile) {
        if (fromFile != null) {
            // The .fail file becomes .log again only through recoverFailLogs, which runs when an
            // uploader is constructed.
            fileNaming.renameToFail(fromFile);
        } else {
            super.onUploadFailure(logs, fromFile);
        }
        scheduleNext();
    }

    /**
     * Runs uploadNext as a new pool task instead of inside the result callback.
     */
    private void scheduleNext() {
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                uploadNext();
            }
        });
    }
}
