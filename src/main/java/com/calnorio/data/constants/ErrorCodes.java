package com.calnorio.data.constants;

/**
 * Codes are grouped by range: 1–7 client-side validation, 1000s family, 2000s user, 3000s device.
 */
public class ErrorCodes {


    //client-side input validation errors

    public static final int VALIDATION_INVALID_HOME_CODE_LENGTH         = 1 ;
    public static final int VALIDATION_PASSWORD_DOESNT_MEET_SECURITY_CRITERIA = 2 ;
    public static final int VALIDATION_INVALID_MAC_FORMAT               = 3 ;
    public static final int VALIDATION_INVALID_EMPTY_OR_NULL_VALUE      = 4 ;
    public static final int VALIDATION_INVALID_EMAIL_FORMAT             = 5 ;
    public static final int VALIDATION_PASSWORD_SIZE_TO_SHORT           = 6 ;
    public static final int VALIDATION_INVALID_SAME_VALUE               = 7 ;


    //family errors
    public static final int FAMILY_DEVICE_OR_FAMILY_DELETE              = 1000 ;
    public static final int FAMILY_CODE_REQUEST_EMAIL_IS_NOT_ADMIN      = 1001 ;
    public static final int FAMILY_CODE_REQUEST_EMAIL_NOT_FOUND         = 1002 ;
    public static final int FAMILY_LOGIN_PASSWORD_INVALID               = 1003 ;

    //user errors
    public static final int USER_EMAIL_VERIFICATION_EMAIL_ALREADY_EXISTS    = 2000 ;
    public static final int USER_EMAIL_VERIFICATION_EMPTY_EMAIL             = 2001 ;
    /**
     * Different from 2000, which is reported during email verification rather than account
     * creation.
     */
    public static final int USER_CREATE_ACCOUNT_EMAIL_IN_USE                = 2002 ; // email already exist
    public static final int USER_LOGIN_JSON_PARSE_ERROR                     = 2003 ;
    public static final int USER_LOGIN_USER_EMAIL_NOT_APPROVED              = 2004 ;
    public static final int USER_LOGIN_USER_NOT_ATTACHED_TO_FAMILY          = 2005 ;
    public static final int USER_LOGIN_INVALID_LOGIN                        = 2006 ;
    /**
     * Sits in the 2000 user range even though it concerns a home code.
     */
    public static final int HOME_CODE_DOES_NOT_EXIST                        = 2007 ;


    //device errors
    public static final int DEVICE_INVITE_ALREADY_INVITED                   = 3000 ; //already invited
    public static final int DEVICE_INVITE_CANT_INVITE_YOURSELF              = 3001 ; //trying to invite yourself
    public static final int DEVICE_INVITE_DEVICE_ON_SAME_FAMILY             = 3002 ; //device already in the same family
    public static final int DEVICE_INVITE_INVALID_INVITE_CODE               = 3003 ; //invalid invite code
    /**
     * Each 300x code is a separate invite or send outcome. Keep the numbers stable so existing
     * handlers still match.
     */
    public static final int DEVICE_SEND_REMOTE_INVITATION_ALREADY_IN_FAMILY = 3004 ; // trying to send invitation for a remote that is already a device within the family
    public static final int DEVICE_SEND_MOBILE_FAMILY_MEMBER                = 3005 ; // trying to send invitation to family member who is already in your family
    public static final int DEVICE_SEND_MOBILE_FAMILY_ADMIN                 = 3006 ; // trying to send invitation to family ADMIN is already in your family

}
