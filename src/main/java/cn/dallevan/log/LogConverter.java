package cn.dallevan.log;

import cn.dallevan.base.utils.GsonUtil;
import cn.dallevan.log.model.LogBatch;
import cn.dallevan.log.model.LogRecord;

import java.util.List;

/**
 * Records to JSON and back, and into an upload batch.
 */
public class LogConverter {

    public static String toJson(LogRecord log) {
        return GsonUtil.gson().toJson(log);
    }

    /**
     * @return the record, or null when the text is not one
     */
    public static LogRecord fromJson(String json) {
        try {
            return GsonUtil.gson().fromJson(json, LogRecord.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static LogBatch toBatch(List<LogRecord> logs) {
        return new LogBatch(logs);
    }
}
