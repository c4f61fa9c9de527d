/*
 * Static logging front end over android.util.Log that can also pass errors, crashes, exit and
 * statistics to an optional ILogCollector. Plain messages go through logIfVisible and then print,
 * which builds the tag and picks the Log level. e() and ex() print only when debug is on, but
 * always send the collector the text with newlines turned into "<br>", plus the caller's class and
 * method, which are found by walking the stack. Statistics are built by a StatBuilder kept per
 * thread: stat() binds it, chained calls set the result, code and extras, and send() hands them
 * over and resets it.
 */
package cn.dallevan.base.log;

import android.util.Log;

import cn.dallevan.base.utils.CollectionUtil;
import cn.dallevan.base.utils.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class LogHelper {
    private static ILogCollector collector;
    /**
     * Starts off, so until openDebug is called debug and verbose lines are dropped and e() and
     * ex() reach only the collector.
     */
    private static boolean debugEnabled = false;

    public static void setLogCollector(ILogCollector logCollector) {
        collector = logCollector;
    }

    public static void openDebug() {
        debugEnabled = true;
    }

    public static void closeDebug() {
        debugEnabled = false;
    }

    /**
     * Used by every level except e(); a message that StringUtil.visible rejects is dropped before
     * any tag is built.
     */
    private static void logIfVisible(LogType type, String tag, String message) {
        if (StringUtil.visible(message)) {
            print(type, tag, message);
        }
    }

    private static void print(LogType logType, String tag, String content) {
        // A tag such as "net" becomes TAG_PREFIX + "(net)"; a null or empty tag goes to Log
        // unchanged.
        if (!StringUtil.isEmpty(tag)) {
            tag = TAG_PREFIX + "(" + tag + ")";
        }

        // Error and crash always print here, because e() and ex() check debugEnabled before
        // calling; info and warning print whatever the debug setting.
        switch (logType) {
            case ERROR_LOG:
            case CRASH_LOG:
                Log.e(tag, content);
                break;
            case DEBUG_LOG:
                if (debugEnabled) {
                    Log.d(tag, content);
                }
                break;
            case VERBOSE_LOG:
                if (debugEnabled) {
                    Log.v(tag, content);
                }
                break;
            case INFO_LOG:
                Log.i(tag, content);
                break;
            case WARNING_LOG:
                Log.w(tag, content);
                break;
        }
    }

    public static void v(String message) {
        v(null, message);
    }

    public static void v(String tag, String message) {
        logIfVisible(LogType.VERBOSE_LOG, tag, message);
    }

    public static void d(String tag, String message) {
        logIfVisible(LogType.DEBUG_LOG, tag, message);
    }

    public static void d(String message) {
        d(null, message);
    }

    public static void i(String tag, String message) {
        logIfVisible(LogType.INFO_LOG, tag, message);
    }

    public static void i(String message) {
        i(null, message);
    }

    public static void w(String tag, String message) {
        logIfVisible(LogType.WARNING_LOG, tag, message);
    }

    public static void w(String message) {
        w(null, message);
    }

    public static void e(String tag, String message) {
        if (StringUtil.visible(message)) {
            if (debugEnabled) {
                print(LogType.ERROR_LOG, tag, message);
            }
            if (collector != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(callerLocation());
                sb.append(message.replaceAll("\n", "<br>"));
                collector.error(sb.toString(), callerClassName(), callerMethodName());
            }
        }
    }

    public static void e(String message) {
        e(null, message);
    }

    /**
     * A null throwable logs nothing; otherwise the trace text, causes included, is printed in
     * debug mode and sent to the collector.
     */
    public static void ex(Throwable e) {
        if (e != null) {
            String message = stackTraceOf(e);
            if (debugEnabled) {
                print(LogType.CRASH_LOG, null, message);
            }

            if (collector != null) {
                message = message.replaceAll("\n", "<br>");
                collector.crash(message, callerClassName(), callerMethodName());
            }
        }
    }

    public static void exit() {
        if (collector != null) {
            collector.exit();
        }
    }

    /**
     * One instance is reused per thread through stat(); its fields keep their values until send()
     * resets them.
     */
    public static class StatBuilder {
        int bizId;
        int bizType;
        Map<String, String> ext;
        BizResult result = BizResult.SUCCESS;
        int resCode = 0;

        private StatBuilder(IStatData data) {
            bind(data);
        }

        /**
         * Only bizId and bizType are replaced; result, resCode and ext stay as earlier calls on
         * this thread left them.
         */
        private StatBuilder bind(IStatData data) {
            this.bizId = data.getBizId();
            this.bizType = data.getBizType();
            return this;
        }

        public StatBuilder markSuccess() {
            result = BizResult.SUCCESS;
            return this;
        }

        public StatBuilder markFail() {
            this.result = BizResult.FAIL;
            return this;
        }

        public StatBuilder markException() {
            this.result = BizResult.EXCEPTION;
            return this;
        }

        public StatBuilder withResCode(int resCode) {
            this.resCode = resCode;
            return this;
        }

        /**
         * The first call copies the map, so later changes to the caller's map don't reach ext;
         * later calls merge, and a repeated key takes the newer value.
         */
        public StatBuilder withExtras(Map<String, String> extras) {
            if (!CollectionUtil.isEmpty(extras)) {
                if (ext == null) {
                    this.ext = new HashMap<>(extras);
                } else {
                    this.ext.putAll(extras);
                }
            }

            return this;
        }

        public StatBuilder withExtra(String key, String val) {
            if (!StringUtil.isEmpty(key)) {
                if (ext == null) {
                    ext = new HashMap<>();
                }
                ext.put(key, val);
            }

            return this;
        }

        public void send() {
            // With no collector, nothing is sent and nothing is reset, so marks and extras carry
            // over to the next stat() on this thread.
            if (LogHelper.collector != null) {
                try {
                    LogHelper.collector.stat(bizId, bizType, resCode, result.getCode(), ext);
                } catch (Exception e) {
                    // do nothing
                } finally {
                    // Runs even when the collector throws, so the next stat on this thread starts
                    // with SUCCESS, code 0 and no extras.
                    reset();
                }
            }
        }

        private void reset() {
            this.result = BizResult.SUCCESS;
            this.resCode = 0;

            this.ext = null;
        }
    }

    /**
     * Each thread gets its own builder, so stats built at the same time on different threads don't
     * share fields.
     */
    private static final ThreadLocal<StatBuilder> statHolder = new ThreadLocal<>();

    public static void statSucc(IStatData bizStat) {
        stat(bizStat).markSuccess().send();
    }

    public static void statFail(IStatData bizStat) {
        stat(bizStat).markFail().send();
    }

    public static StatBuilder stat(IStatData bizStat) {
        StatBuilder stat = statHolder.get();
        if (stat == null) {
            stat = new StatBuilder(bizStat);
            statHolder.set(stat);
        } else {
            stat.bind(bizStat);
        }

        return stat;
    }

    /**
     * The frame of the logging caller: the first one below LogHelper's own frames, whichever of
     * e(msg), e(tag, msg) or ex was called.
     */
    private static StackTraceElement callerFrame() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Skips the run of LogHelper frames that starts at index 1; the bound stops at the last
        // index, so the array is never overrun.
        int i = 1;
        while (i < stack.length - 1 && stack[i].getClassName().equals(LogHelper.class.getName())) {
            i++;
        }
        return stack[i];
    }

    private static String callerClassName() {
        return callerFrame().getClassName();
    }

    private static String callerMethodName() {
        return callerFrame().getMethodName();
    }

    private static String callerLocation() {
        StackTraceElement ste = callerFrame();
        String className = ste.getClassName();
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // "com.x.Foo" becomes "Foo"; a name with no dot gives lastIndexOf -1, so the whole name is
        // kept.
        sb.append(className.substring(className.lastIndexOf('.') + 1));
        sb.append(".").append(ste.getMethodName());
        sb.append("#").append(ste.getLineNumber());
        sb.append("]");
        return sb.toString();
    }

    private static final String TAG_PREFIX = "FlySDK";

    private static String stackTraceOf(Throwable ex) {
        if (ex == null) {
            return "";
        }

        final Writer result = new StringWriter();
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);

            // 提取嵌套异常
            Throwable cause = ex.getCause();
            // Each cause in the chain is then written in full after the throwable's own trace,
            // down to the innermost cause.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }

        // Closing the PrintWriter also closes the StringWriter, but its buffered text can still be
        // read through toString.
        return result.toString();
    }
}
