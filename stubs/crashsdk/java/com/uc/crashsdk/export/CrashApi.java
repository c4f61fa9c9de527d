/*
 * A plain stand-in for an outside crash SDK that can't be had: only the members its caller uses.
 * It puts its own default uncaught-exception handler in place, writes a log file for each Java
 * crash and counts it, and tells how the last run ended from a marker in the tag files folder. It
 * sends nothing: uploadCrashLogs only passes each kept log through the client. It does not emulate
 * the upload URL and flags given to createInstance, nor setNewInstall, setMainProcess and
 * crashSoLoaded, which do nothing.
 */
package com.uc.crashsdk.export;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashApi {
    // how the last run ended (getLastExitType)
    private static final int EXIT_NORMAL = 1;      // through onExit, or no run before
    private static final int EXIT_JAVA_CRASH = 2;
    private static final int EXIT_UNEXPECTED = 3;  // neither a crash nor onExit
    // crash stat types
    private static final int STAT_FG_TOTAL = 2;
    private static final int STAT_JAVA_FG = 3;
    private static final int STAT_JAVA_BG = 4;

    private static final String EXIT_MARKER = "last_exit";   // the exit type as text
    private static final String STATS_FILE = "crash_stats";  // lines "process type count"

    private static CrashApi instance;

    private final Context context;
    private final CustomInfo customInfo;
    private final VersionInfo versionInfo;
    private final ICrashClient client;
    private final Thread.UncaughtExceptionHandler replacedHandler;
    private final int lastExitType;
    private final Map<String, String> headerInfos = new LinkedHashMap<String, String>();
    private final List<String> callbackKeys = new ArrayList<String>();
    private volatile Throwable uncaughtException;
    private volatile boolean foreground;

    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            onJavaCrash(thread, e);
        }
    };

    /**
     * One instance per process: a later call gives the first one.
     */
    public static synchronized CrashApi createInstance(Context context, CustomInfo customInfo,
            VersionInfo versionInfo, ICrashClient client, String uploadUrl, boolean flag1, boolean flag2,
            boolean flag3) {
        if (instance == null) {
            instance = new CrashApi(context, customInfo, versionInfo, client);
        }
        return instance;
    }

    public static CrashApi getInstance() {
        return instance;
    }

    private CrashApi(Context context, CustomInfo customInfo, VersionInfo versionInfo, ICrashClient client) {
        this.context = context;
        this.customInfo = customInfo;
        this.versionInfo = versionInfo;
        this.client = client;
        String marker = read(tagFile(EXIT_MARKER));
        lastExitType = marker == null ? EXIT_NORMAL : Integer.parseInt(marker.trim());
        writeMarker(EXIT_UNEXPECTED); // until this run ends through a crash or onExit
        replacedHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void onJavaCrash(Thread thread, Throwable e) {
        if (e == uncaughtException) {
            return; // already handling it: a handler it was passed to gave it back
        }
        uncaughtException = e;
        try {
            StringBuilder infos = new StringBuilder();
            for (String key : callbackKeys) {
                infos.append(key).append(": ").append(client.onGetCallbackInfo(key)).append('\n');
            }
            File log = writeLog(thread, e, infos);
            addCrashStat(foreground ? STAT_JAVA_FG : STAT_JAVA_BG);
            if (foreground) {
                addCrashStat(STAT_FG_TOTAL);
            }
            writeMarker(EXIT_JAVA_CRASH);
            client.onLogGenerated(log, "java");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (customInfo.mCallJavaDefaultHandler) {
            if (replacedHandler != null) {
                replacedHandler.uncaughtException(thread, e);
            } else {
                e.printStackTrace(); // what the VM does with no handler
            }
        }
    }

    private File writeLog(Thread thread, Throwable e, CharSequence callbackInfos) throws IOException {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("version: " + versionInfo.mVersion + " buildSeq: " + versionInfo.mBuildSeq + " "
                + versionInfo.mSubVersion);
        for (Map.Entry<String, String> info : getHeaderInfos().entrySet()) {
            out.println(info.getKey() + ": " + info.getValue());
        }
        out.print(callbackInfos);
        out.println("thread: " + thread.getName());
        e.printStackTrace(out);
        out.flush();
        File file = new File(logsDir(), customInfo.mCrashLogPrefix + "_" + System.currentTimeMillis() + "_java.log");
        write(file, text.toString());
        return file;
    }

    private synchronized void addCrashStat(int type) throws IOException {
        Map<String, Integer> stats = readStats();
        String key = processName() + " " + type;
        Integer count = stats.get(key);
        stats.put(key, count == null ? 1 : count + 1);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> stat : stats.entrySet()) {
            text.append(stat.getKey()).append(' ').append(stat.getValue()).append('\n');
        }
        write(tagFile(STATS_FILE), text.toString());
    }

    private Map<String, Integer> readStats() {
        Map<String, Integer> stats = new LinkedHashMap<String, Integer>();
        String text = read(tagFile(STATS_FILE));
        if (text != null) {
            for (String line : text.split("\n")) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 3) {
                    stats.put(parts[0] + " " + parts[1], Integer.valueOf(parts[2]));
                }
            }
        }
        return stats;
    }

    /** Tells the client each kept crash count, of every process. */
    public void reportCrashStats() {
        for (Map.Entry<String, Integer> stat : readStats().entrySet()) {
            String[] key = stat.getKey().split(" ");
            client.onAddCrashStats(key[0], Integer.parseInt(key[1]), stat.getValue());
        }
    }

    public void resetCrashStats() {
        tagFile(STATS_FILE).delete();
    }

    public int getLastExitType() {
        return lastExitType;
    }

    public void onExit() {
        writeMarker(EXIT_NORMAL);
    }

    public Throwable getUncaughtException() {
        return uncaughtException;
    }

    public void registerInfoCallback(String key, int maxLength) {
        callbackKeys.add(key);
    }

    public void addHeaderInfo(String key, String value) {
        synchronized (headerInfos) {
            headerInfos.put(key, value);
        }
    }

    public Map<String, String> getHeaderInfos() {
        synchronized (headerInfos) {
            return new LinkedHashMap<String, String>(headerInfos);
        }
    }

    /** Passes each kept log through the client; nothing is sent. */
    public void uploadCrashLogs() {
        File[] logs = logsDir().listFiles();
        if (logs != null) {
            for (File log : logs) {
                if (log.getName().startsWith(customInfo.mCrashLogPrefix)) {
                    client.onBeforeUploadLog(log);
                }
            }
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setNewInstall() {
    }

    public void setMainProcess() {
    }

    public void crashSoLoaded() {
    }

    private String processName() {
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        return name != null ? name : context.getPackageName();
    }

    private File logsDir() {
        return new File(context.getFilesDir(), customInfo.mCrashLogsFolderName);
    }

    private File tagFile(String name) {
        return new File(new File(context.getFilesDir(), customInfo.mTagFilesFolderName), name);
    }

    private void writeMarker(int exitType) {
        try {
            write(tagFile(EXIT_MARKER), String.valueOf(exitType));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
