package cn.dallevan.log.model;

/**
 * Error and crash records: the content and where it was logged, with the common params.
 */
public class LogRecordFactory {

    public static LogRecord create(int logType, String content, String clazz, String method) {
        LogRecord log = new LogRecord(logType);
        log.putExtra("content", content)
                .putExtra("class", clazz)
                .putExtra("method", method);
        log.mergeCommonParams();
        return log;
    }
}
