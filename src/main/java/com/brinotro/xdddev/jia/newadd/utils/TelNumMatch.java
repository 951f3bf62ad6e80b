package com.brinotro.xdddev.jia.newadd.utils;

import java.util.regex.Pattern;

/**
 * Checks mainland China mobile numbers before a verification code is requested.
 */
public class TelNumMatch {

    /** 11 digits starting with 1 and a second digit from 3 to 9, e.g. 13800138000. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private TelNumMatch() {
    }

    public static boolean isValidPhoneNumber(String number) {
        return number != null && MOBILE.matcher(number.trim()).matches();
    }
}
