package cn.cylatra.alive.utils;

/**
 * Error codes sent to the script as "code"; 0 means success.
 */
public enum ErrorEnum {
    DEFAULT_ERROR(-1);

    private final int code;

    ErrorEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
