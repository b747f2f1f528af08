package com.daltanor.android.nabuopensdk.exception;

/**
 * A failure the SDK reports with its own message, such as "INVALID CLIENT_ID".
 */
public class NabuException extends Exception {
    public NabuException(String message) {
        super(message);
    }
}
