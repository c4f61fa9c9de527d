/*
 * Outcome of a business operation, as an integer code of 1, 0 or -1.
 */
package cn.dallevan.base.log;

public enum BizResult {
    SUCCESS(1),
    FAIL(0),
    EXCEPTION(-1);

    private final int code;

    BizResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
