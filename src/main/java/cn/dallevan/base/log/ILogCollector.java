package cn.dallevan.base.log;

import java.util.Map;

/**
 * Receives what LogHelper collects: business stats, error and crash logs.
 */
public interface ILogCollector {
    void stat(int bizId, int bizType, int bizRespCode, int bizResult, Map<String, String> ext);

    void error(String content, String clazz, String method);

    void crash(String content, String clazz, String method);

    /**
     * Flushes what is buffered; called when the app exits or crashes.
     */
    void exit();
}
