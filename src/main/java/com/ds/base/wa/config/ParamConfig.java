/*
 * Reads and writes the wa param, an integer of bit flags kept in the "param" file under the wa
 * root directory. getParam reads the file once per process and caches the value; applyParam
 * replaces the cached value without touching the file; writeParam writes the file without touching
 * the cached value. lock() takes an in-process ReentrantLock and then an exclusive file lock on
 * "param.lock", so only one thread across all processes holds it at a time. Each lock() must be
 * matched by exactly one unlock() on the same thread, because unlock always releases the
 * ReentrantLock.
 */
package com.ds.base.wa.config;

import com.ds.base.wa.file.WaFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The wa param, a number of flags kept in a file: 1 disables the module, 2 the internal stats.
 * lock/unlock hold a file lock, a semaphore across processes.
 */
public class ParamConfig {
    public static final int FLAG_DISABLED = 1;
    public static final int FLAG_INTERNAL_STAT_DISABLED = 2;

    /**
     * Java file locks are held per process, not per thread, so this lock serializes threads within
     * the process. The static lockFile and fileLock fields are only used while it is held.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private static RandomAccessFile lockFile;
    private static FileLock fileLock;
    private static int param;
    private static boolean loaded;

    private static File file(String name) {
        File root = WaFileUtil.getRoot();
        // Creates the root directory so the file can be opened when it does not exist yet.
        root.mkdirs();
        return new File(root, name);
    }

    public static void lock() {
        lock.lock();
        try {
            lockFile = new RandomAccessFile(file("param.lock"), "rw");
            // Blocks until no other process holds the lock.
            fileLock = lockFile.getChannel().lock();
        } catch (IOException e) {
            // If the file lock can't be taken, only the in-process lock is held. The caller still
            // calls unlock.
            release();
        }
    }

    public static void unlock() {
        release();
        lock.unlock();
    }

    private static void release() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (IOException ignored) {
        }
        // The fields are cleared even when releasing or closing fails, so the next lock starts
        // fresh.
        fileLock = null;
        lockFile = null;
    }

    /** Writes the param; false when it is not a number or can't be written. */
    public static boolean writeParam(String value) {
        int p;
        try {
            // The value is parsed and then written in its plain form: "+3" and "03" are both
            // stored as "3".
            p = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file("param"));
            out.write(String.valueOf(p).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static synchronized void applyParam(String value) {
        // Changes only this process's value, and marks it as loaded so the file is not read
        // afterwards. A value that is not a number throws NumberFormatException.
        param = Integer.parseInt(value);
        loaded = true;
    }

    private static synchronized int getParam() {
        if (!loaded) {
            // loaded is set before reading, so a failed read is not retried. A missing file, an
            // empty file (readLine returns null) or non-numeric text all fall back to 0, which
            // leaves every flag off.
            loaded = true;
            try {
                RandomAccessFile f = new RandomAccessFile(file("param"), "r");
                try {
                    param = Integer.parseInt(f.readLine().trim());
                } finally {
                    f.close();
                }
            } catch (IOException | RuntimeException e) {
                param = 0;
            }
        }
        return param;
    }

    public static boolean isDisabled() {
        // Flags are bits. A param of 3 sets both flags; a param of 2 disables only the internal
        // stats.
        return (getParam() & FLAG_DISABLED) != 0;
    }

    public static boolean isInternalStatDisabled() {
        return (getParam() & FLAG_INTERNAL_STAT_DISABLED) != 0;
    }
}
