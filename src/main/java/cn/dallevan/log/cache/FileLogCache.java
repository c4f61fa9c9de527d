package cn.dallevan.log.cache;

import cn.dallevan.base.log.LogType;
import cn.dallevan.base.stream.StreamUtil;
import cn.dallevan.base.utils.ByteUtil;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.log.LogFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffers the records of one log type and appends them to the type's .log.tmp file, one line each:
 * the hex of the bit-reversed JSON. close makes the file .log, ready for upload.
 */
public class FileLogCache {
    private static LogFileManager fileManager;

    private final LogType logType;
    private final LogFileManager naming;
    private final List<String> lines = new ArrayList<String>();
    private File tmpFile;

    public FileLogCache(LogType logType, LogFileManager naming) {
        this.logType = logType;
        this.naming = naming;
    }

    /**
     * Sets the manager shared by the caches; .log.tmp files that an earlier run left become .log.
     */
    public static void setFileManager(LogFileManager manager) {
        fileManager = manager;
        fileManager.recoverTmpLogs();
    }

    public synchronized void write(String json) {
        lines.add(StringUtil.toHexString(ByteUtil.reverseBit(json.getBytes())));
    }

    /**
     * Appends the buffered lines to the .log.tmp file, made on the first flush after a close.
     */
    public synchronized void flush() {
        if (lines.isEmpty()) {
            return;
        }
        if (tmpFile == null) {
            tmpFile = new File(naming.createTmpLogPath(logType).toString());
        }
        tmpFile.getParentFile().mkdirs();
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(tmpFile, true), "UTF-8");
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
            lines.clear();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtil.close(writer);
        }
    }

    /**
     * Flushes and makes the file .log; a later write starts a new file.
     */
    public synchronized void close() {
        flush();
        if (tmpFile != null) {
            naming.renameToLog(tmpFile);
            tmpFile = null;
        }
    }
}
