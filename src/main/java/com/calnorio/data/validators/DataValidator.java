/*
 * Validates client-side input; each assert method returns normally on success and otherwise throws
 * NucleusInputInvalidException carrying an ErrorCodes constant. The MAC, home code and password
 * checks call assertNotEmpty first, so null or blank input reports the empty-value code rather
 * than a format code, while assertEmail reports null as a format error.
 */
package com.calnorio.data.validators;

import android.util.Patterns;

import com.calnorio.data.constants.ErrorCodes;
import com.calnorio.data.exceptions.NucleusInputInvalidException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataValidator {

    /**
     * Six hex pairs joined by colons in either case, e.g. 0a:1B:2c:3D:4e:5F matches; dashes or
     * missing separators fail.
     */
    private static String MAC_REGEX = "^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$";
    private static final int HOME_CODE_LENGTH = 6;

    public static void assertMac( String val ) throws NucleusInputInvalidException {
        assertNotEmpty(val);
        if ( !Pattern.matches( MAC_REGEX, val ) ) {
            throw new NucleusInputInvalidException(ErrorCodes.VALIDATION_INVALID_MAC_FORMAT);
        }

    }

    public static void assertHomeCode( String val ) throws NucleusInputInvalidException {
        assertNotEmpty(val);
        // Length is taken from the untrimmed string, so "12345 " counts as six characters and
        // passes, even though it is five once trimmed.
        if ( val.length() != HOME_CODE_LENGTH ) {
            throw new NucleusInputInvalidException( ErrorCodes.VALIDATION_INVALID_HOME_CODE_LENGTH );
        }
    }

    public static void assertPassword( String val ) throws NucleusInputInvalidException {
        assertNotEmpty( val );
        if( !isValidPassword( val ) ){
            throw new NucleusInputInvalidException( ErrorCodes.VALIDATION_PASSWORD_DOESNT_MEET_SECURITY_CRITERIA, "Invalid password format");
        }
    }

    public static void assertEmail( String val ) throws NucleusInputInvalidException {
        if(val == null || !Patterns.EMAIL_ADDRESS.matcher(val).matches() ){
            throw new NucleusInputInvalidException( ErrorCodes.VALIDATION_INVALID_EMAIL_FORMAT );
        }
    }

    public static void assertNotEmpty( String val ) throws NucleusInputInvalidException {
        if ( val == null || val.trim().isEmpty() ) {
            throw new NucleusInputInvalidException( ErrorCodes.VALIDATION_INVALID_EMPTY_OR_NULL_VALUE );
        }
    }

    /**
     * Stops at the first null or blank value, and the thrown exception does not say which argument
     * failed.
     */
    public static void assertNotEmpty( String ... vals ) throws NucleusInputInvalidException {
        for( String v : vals ) {
            assertNotEmpty( v );
        }
    }

    public static void assertNotEquals( String val1, String val2 ) throws NucleusInputInvalidException {
        if( val1 != null && val2 != null ) {
            if( val1.trim().equalsIgnoreCase( val2.trim() ) ) {
                throw new NucleusInputInvalidException( ErrorCodes.VALIDATION_INVALID_SAME_VALUE );
            }
        }
    }


    // At least 6 characters, a letter, and a digit or special character
    public static boolean isValidPassword( CharSequence str ){
        Pattern letter = Pattern.compile("[a-zA-Z]");
        Pattern digit = Pattern.compile("[0-9]");
        Pattern special = Pattern.compile ("[!@#$%&*()_+=|<>?{}\\[\\]~-]");
        // Since "." skips line terminators, a password containing a newline fails.
        Pattern sixOrMore = Pattern.compile(".{6,}");

        Matcher hasLetter = letter.matcher(str);
        Matcher hasDigit = digit.matcher(str);
        Matcher hasSpecial = special.matcher(str);
        Matcher hasSixOrMore = sixOrMore.matcher(str);

        // find looks for a single letter and a digit or special character anywhere, while matches
        // needs the whole string to be six or more characters; e.g. "abcde1" passes, "abcdef"
        // fails, and "ab1" fails on length.
        if(((hasDigit.find() || hasSpecial.find()) && hasSixOrMore.matches() && hasLetter.find()))
            return true;
        else
            return false;
    }
}
