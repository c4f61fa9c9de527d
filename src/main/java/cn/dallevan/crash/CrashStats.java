/*
 * Sends the crash module's statistics: each method builds an IStatData with business id 7 and its
 * own type, fills a LogHelper stat builder with a result code or string extras, and sends it. init
 * and statInitResult share initStart, so init must run first for the reported cost to be a
 * duration.
 */
package cn.dallevan.crash;

import cn.dallevan.base.log.IStatData;
import cn.dallevan.base.log.LogHelper;

/**
 * 崩溃模块的业务统计，经 LogHelper 的统计构建器送到统计日志
 */
public class CrashStats {
    static final int BIZ_ID = 7;                // 崩溃收集
    static final int TYPE_INIT = 1;             // 初始化结果（成功/失败），ext: cost
    static final int TYPE_START = 2;            // 启动结果码（上次退出类型）
    static final int TYPE_CRASH = 3;            // 按前后台/种类的崩溃数，ext: kind, type, count
    static final int TYPE_ANR = 4;              // ext: count
    static final int TYPE_FOREGROUND_TOTAL = 5; // ext: count
    static final int TYPE_CRASH_COUNT = 6;      // 崩溃sdk统计类型为结果码，ext: count
    static final int TYPE_LOG = 7;              // 产生崩溃日志，ext: log_id, file

    private static long initStart;

    /**
     * A fresh anonymous IStatData per call; only the type differs between stats.
     */
    private static IStatData of(final int bizType) {
        return new IStatData() {
            @Override
            public int getBizId() {
                return BIZ_ID;
            }

            @Override
            public int getBizType() {
                return bizType;
            }
        };
    }

    // 初始化开始，记下时间
    public static void init() {
        initStart = System.currentTimeMillis();
    }

    /**
     * cost is the time since init: init at 1000 ms and a result at 1250 ms give "250". Any result
     * other than exactly "success", null included, is marked as a failure.
     */
    public static void statInitResult(String result) {
        LogHelper.StatBuilder stat = LogHelper.stat(of(TYPE_INIT))
                .withExtra("cost", String.valueOf(System.currentTimeMillis() - initStart));
        ("success".equals(result) ? stat.markSuccess() : stat.markFail()).send();
    }

    public static void statStartResult(int code) {
        LogHelper.stat(of(TYPE_START)).withResCode(code).send();
    }

    public static void statCrash(String kind, String type, int count) {
        LogHelper.stat(of(TYPE_CRASH)).withExtra("kind", kind).withExtra("type", type)
                .withExtra("count", String.valueOf(count)).send();
    }

    public static void statAnr(int count) {
        LogHelper.stat(of(TYPE_ANR)).withExtra("count", String.valueOf(count)).send();
    }

    public static void statForegroundTotal(int count) {
        LogHelper.stat(of(TYPE_FOREGROUND_TOTAL)).withExtra("count", String.valueOf(count)).send();
    }

    /**
     * The crash type goes into the result code, not an extra, with the count as an extra.
     */
    public static void statCrashCount(int type, int count) {
        LogHelper.stat(of(TYPE_CRASH_COUNT)).withResCode(type).withExtra("count", String.valueOf(count)).send();
    }

    public static void statLogGenerated(String logId, String fileName) {
        LogHelper.stat(of(TYPE_LOG)).withExtra("log_id", logId).withExtra("file", fileName).send();
    }
}
