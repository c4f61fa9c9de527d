/*
 * Serializes a record list as one JSON object.
 */
package cn.dallevan.log.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The records of one upload.
 */
public class LogBatch {
    /**
     * Without Expose, GsonUtil's Gson would omit this list.
     */
    @Expose
    @SerializedName("logs")
    private final List<LogRecord> logs;

    public LogBatch(List<LogRecord> logs) {
        this.logs = logs;
    }
}
