/*
 * Builds a stat-log record whose extras hold the caller's map plus four numeric fields as strings.
 */
package cn.dallevan.log.model;

import cn.dallevan.base.log.LogType;

import java.util.Map;

/**
 * Business stat records: the extras, then the business ids and outcome, with the common params.
 */
public class StatRecordFactory {

    public static LogRecord create(int respCode, int bizType, int result, int bizId, Map<String, String> ext) {
        LogRecord log = new LogRecord(LogType.STAT_LOG.getCode());
        // A null map just adds no caller extras.
        if (ext != null) {
            for (Map.Entry<String, String> entry : ext.entrySet()) {
                log.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // Each int is written in decimal: bizId 7 becomes "7".
        log.putExtra("bizId", String.valueOf(bizId))
                .putExtra("bizType", String.valueOf(bizType))
                .putExtra("respCode", String.valueOf(respCode))
                .putExtra("result", String.valueOf(result));
        log.mergeCommonParams();
        return log;
    }
}
