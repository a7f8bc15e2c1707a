package com.ixdalio.rx.utils;

import java.util.Objects;

public class Tool {

    /** 11 digits starting with 1. */
    public static boolean isMobileNumber(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }

    /** True (the name is rejected) when it holds characters other than Chinese, letters, digits and underscore. */
    public static boolean isStringlegal(String name) {
        return name != null && !name.matches("[\\u4e00-\\u9fa5A-Za-z0-9_]*");
    }

    public static String getStringButNum(String text) {
        return text == null ? "" : text;
    }

    /** Stored sex code to its label: "M" 男, "F" 女, anything else "". */
    public static String getUserGender(String sex) {
        if ("M".equals(sex)) return "男";
        if ("F".equals(sex)) return "女";
        return "";
    }

    /** Label to index: "女" 1, anything else 0 (male). */
    public static int getUserGenderRes(String label) {
        return "女".equals(label) ? 1 : 0;
    }

    public static boolean isTwoStringEqual(String a, String b) {
        return Objects.equals(a, b);
    }
}
