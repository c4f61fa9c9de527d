package cn.dallevan.base.utils;

import cn.dallevan.base.log.LogHelper;

/**
 * 断言: a false condition is logged as a warning with its caller and never throws, so the caller
 * goes on.
 */
public class Check {

    public static void d(boolean condition) {
        if (!condition) {
            fail("");
        }
    }

    public static void d(boolean condition, Object message) {
        if (!condition) {
            fail(": " + message);
        }
    }

    private static void fail(String message) {
        // [0] is fail, [1] is d, [2] is the caller of d
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        LogHelper.w("Check", "Check failed at " + caller + message);
    }
}
