/*
 * Collects crash, error and stat records into one file cache per type and hands the resulting
 * files to an uploader. One LogFileManager is shared by the static FileLogCache setting, the three
 * caches and the CacheUploader, so they all agree on paths and suffixes. The uploader reaches back
 * into this class only through an inner LogCache: a push writes a record to its type's file cache,
 * and a flush flushes all three caches. shutdown closes the caches before it starts uploading, and
 * exit stops the timer and then flushes.
 */
package cn.dallevan.log;

import cn.dallevan.base.log.ILogCollector;
import cn.dallevan.base.log.LogType;
import cn.dallevan.base.utils.Check;
import cn.dallevan.log.model.LogRecord;
import cn.dallevan.log.model.LogRecordFactory;
import cn.dallevan.log.model.StatRecordFactory;
import cn.dallevan.log.upload.CacheUploader;
import cn.dallevan.log.cache.FileLogCache;
import cn.dallevan.log.cache.LogCache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogCollector implements ILogCollector {
    /**
     * Holds exactly the three types added in the constructor and is unmodifiable, so a record of
     * any other type has no cache and writeLog turns it away.
     */
    private Map<LogType, FileLogCache> caches;

    public static LogCollector getInstance() {
        return Holder.instance;
    }

    private final CacheUploader uploader;

    private LogCollector() {
        //文件管理器
        LogFileManager naming = new LogFileManager();
        FileLogCache.setFileManager(naming);

        //create map
        Map<LogType, FileLogCache> tmpCaches = new HashMap<LogType, FileLogCache>();
        tmpCaches.put(LogType.CRASH_LOG, new FileLogCache(LogType.CRASH_LOG, naming));
        tmpCaches.put(LogType.ERROR_LOG, new FileLogCache(LogType.ERROR_LOG, naming));
        tmpCaches.put(LogType.STAT_LOG, new FileLogCache(LogType.STAT_LOG, naming));
        caches = Collections.unmodifiableMap(tmpCaches);
        // Records that the uploader pushes back after a failed upload without a file come through
        // here and are written to disk again, so a later pass can send them from a file.
        uploader = new CacheUploader(new LogCache() {
            @Override
            public void push(LogRecord log) {
                writeLog(log);
            }

            @Override
            public void flush() {
                flushCaches();
            }
        }, naming);
    }

    /**
     * Returns true only when the log is non-null and its code maps to one of the three cached
     * types. In that case the record is stored as one JSON string in that type's cache.
     */
    private boolean writeLog(LogRecord log) {
        if (log != null) {
            LogType type = LogType.getEnum(log.logType);
            switch (type) {
                case CRASH_LOG:
                case ERROR_LOG:
                case STAT_LOG:
                    FileLogCache cache = caches.get(type);
                    String json = LogConverter.toJson(log);
                    cache.write(json);
                    return true;
                default:
                    Check.d(false, "Invalid log type:" + type);
                    break;
            }
        }
        return false;
    }

    private void flushCaches() {
        Collection<FileLogCache> allCaches = caches.values();
        for (FileLogCache cache : allCaches) {
            cache.flush();
        }
    }

    public void shutdown() {
        Collection<FileLogCache> allCaches = caches.values();
        for (FileLogCache cache : allCaches) {
            cache.close();
        }
        // Starts the timed upload and also tries one upload at once. Both return early when
        // canUpload fails.
        uploader.start();
        uploader.uploadPending();
    }

    @Override
    public void stat(int bizId, int bizType, int bizRespCode, int bizResult, Map<String, String> ext) {
        LogRecord log = StatRecordFactory.create(bizRespCode, bizType, bizResult, bizId, ext);
        writeLog(log);
    }

    @Override
    public void error(String content, String clazz, String method) {
        LogRecord log = LogRecordFactory.create(LogType.ERROR_LOG.getCode(), content, clazz, method);
        writeLog(log);
    }

    @Override
    public void crash(String content, String clazz, String method) {
        LogRecord log = LogRecordFactory.create(LogType.CRASH_LOG.getCode(), content, clazz, method);
        writeLog(log);
    }

    @Override
    public void exit() {
        uploader.stop();
        flushCaches();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that happen once even across threads.
     */
    private static class Holder {
        private static LogCollector instance = new LogCollector();
    }
}
