/*
 * Null-safe blank test: null, empty or whitespace-only strings count as blank.
 */
package com.ixdalio.rx.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
