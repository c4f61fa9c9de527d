/*
 * A plain stand-in for an outside crash SDK that can't be had: only the members its caller uses.
 */
package com.uc.crashsdk.export;

import java.io.File;

/**
 * What the crash SDK calls back.
 */
public interface ICrashClient {
    /** A crash log was written; logId tells the kind ("java"). */
    void onLogGenerated(File logFile, String logId);

    /** Gives the file to upload in place of logFile. */
    File onBeforeUploadLog(File logFile);

    void onCrashRestarting(boolean needsUnexpCrash);

    /** One crash count of a process by stat type. */
    boolean onAddCrashStats(String processName, int type, int count);

    /** The value of a key given to registerInfoCallback, asked for at a crash. */
    String onGetCallbackInfo(String key);
}
