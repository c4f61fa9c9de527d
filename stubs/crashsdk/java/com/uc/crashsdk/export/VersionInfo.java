/*
 * A plain stand-in for an outside crash SDK that can't be had: only the members its caller uses.
 */
package com.uc.crashsdk.export;

/**
 * The version written at the top of each crash log.
 */
public class VersionInfo {
    public String mVersion;
    public String mBuildSeq;
    public String mSubVersion;
}
