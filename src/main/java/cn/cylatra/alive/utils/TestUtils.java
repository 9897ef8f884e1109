package cn.cylatra.alive.utils;

/**
 * The trial check that every script method calls first.
 */
public class TestUtils {
    /** The trial edition cannot be used: this always refuses. */
    public static void isTest() throws LevenException {
        throw new LevenException("试用版本无法使用");
    }
}
