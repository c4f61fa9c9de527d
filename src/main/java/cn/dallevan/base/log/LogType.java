package cn.dallevan.base.log;

public enum LogType {
    VERBOSE_LOG(1, false),
    DEBUG_LOG(2, false),
    INFO_LOG(3, false),
    WARNING_LOG(4, false),
    ERROR_LOG(5, true),
    CRASH_LOG(6, true),
    STAT_LOG(7, true);

    private final int code;
    private final boolean needUpload;

    LogType(int code, boolean needUpload) {
        this.code = code;
        this.needUpload = needUpload;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only error, crash and stat logs are collected and uploaded.
     */
    public boolean isNeedUpload() {
        return needUpload;
    }

    /**
     * @return the type with that code, or null
     */
    public static LogType getEnum(int code) {
        for (LogType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
