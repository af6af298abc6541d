/*
 * String helpers: isEmpty treats only null or zero-length as empty, and clean trims while passing
 * null through.
 */
package com.calnorio.data.utils;

public class StringUtil {

    public static boolean isEmpty(CharSequence s) {
        return (s == null || s.length() == 0);
    }

    public static String clean( String s ) {
        return ( s == null ) ? s : s.trim() ;
    }

}
