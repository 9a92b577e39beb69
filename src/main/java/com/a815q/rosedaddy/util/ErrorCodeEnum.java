/*
 * Maps integer server codes to named constants. int2Enum scans values() and returns
 * CODE_ERROR_NULL for any number without a constant, e.g. 9.
 */
package com.a815q.rosedaddy.util;

/**
 * Error Codes of the Server (error URL and JSON "error")
 */

public enum ErrorCodeEnum {
    CODE_ERROR_NULL(-1),
    CODE_NORMAL(0),
    CODE_LOGIN_SUCCESS(1),
    CODE_PW_CHANGE_SUCCESS(2),
    CODE_LOGOUT(3),
    CODE_NEED_LOGIN(4),
    CODE_NEED_LOGOUT(5),
    CODE_NO_SESSION(6),
    CODE_TOKEN_FAIL(7);

    private final int code;

    ErrorCodeEnum(int code) {
        this.code = code;
    }

    public static ErrorCodeEnum int2Enum(int code) {
        for (ErrorCodeEnum errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return CODE_ERROR_NULL;
    }
}
