package cn.cylatra.alive.utils;

/**
 * A failure whose message is sent to the script.
 */
public class LevenException extends Exception {
    public LevenException(String message) {
        super(message);
    }

    public ErrorEnum getCode() {
        return ErrorEnum.DEFAULT_ERROR;
    }
}
