package cn.dallevan.log;

/**
 * How often the log upload timer fires.
 */
public class UploadConfig {
    private int intervalSeconds = 30;

    public int getIntervalSeconds() {
        return intervalSeconds;
    }
}
