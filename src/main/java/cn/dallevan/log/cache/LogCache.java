package cn.dallevan.log.cache;

import cn.dallevan.log.model.LogRecord;

/**
 * Where records are kept until they are uploaded.
 */
public interface LogCache {
    void push(LogRecord log);

    void flush();
}
