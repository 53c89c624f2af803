package com.priverix.realtimetalk.data;

/**
 * Failure carrying one of the app's error codes.
 */
public class AppException extends Exception {
    /**
     * The message carries only the code; the cause, when given, is kept as the exception's cause.
     */
    public AppException(int code) {
        super("code " + code);
    }

    public AppException(Throwable cause, int code) {
        super("code " + code, cause);
    }
}
