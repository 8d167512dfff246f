/*
 * Null-safe emptiness check; a whitespace-only string such as " " counts as non-empty.
 */
package matrix.boot.common.utils;

/**
 * desc: 字符串工具类
 */
public class StringUtil {

    /** 字符串为null或"" */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
