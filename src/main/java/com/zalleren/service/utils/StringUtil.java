/*
 * Null-tolerant string helpers; whitespace-only strings count as non-empty, so validateStr keeps
 * them.
 */
package com.zalleren.service.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 值为空时取默认值
     */
    public static String validateStr(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }
}
