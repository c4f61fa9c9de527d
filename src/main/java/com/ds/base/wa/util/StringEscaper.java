package com.ds.base.wa.util;

/**
 * Makes a value safe inside a line: '%', '`', '=', CR and LF become %25, %60, %3D, %0D and %0A;
 * null becomes "".
 */
public class StringEscaper {

    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' || c == '`' || c == '=' || c == '\r' || c == '\n') {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
