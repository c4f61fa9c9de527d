package cn.dallevan.base.security;

/**
 * The version of the request envelope, sent as "v".
 */
public enum RequestProtocolVersion {
    V1(1);

    private final int flag;

    RequestProtocolVersion(int flag) {
        this.flag = flag;
    }

    public int flag() {
        return flag;
    }

    public static RequestProtocolVersion getCurrentVersion() {
        return V1;
    }
}
