/*
 * A plain stand-in for an outside crash SDK that can't be had: only the members its caller uses.
 */
package com.uc.crashsdk.export;

/**
 * The settings a crash SDK instance is created with. Folders are relative to the app's files dir.
 */
public class CustomInfo {
    public boolean mCallJavaDefaultHandler;
    public boolean mCallNativeDefaultHandler;
    public boolean mUploadUcebuCrashLog;
    public String mCrashLogsFolderName;
    public String mTagFilesFolderName;
    public String mCrashLogPrefix;
    public boolean mZipLog;
    public int mUnexpDelayMillSeconds;
    public int mMaxCrashLogFilesCount;
    public int mMaxUploadCrashLogCountPerDay;
    public int mMaxUploadBytesPerDay;
}
