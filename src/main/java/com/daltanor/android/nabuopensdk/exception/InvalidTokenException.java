package com.daltanor.android.nabuopensdk.exception;

/**
 * No usable token is stored: sign in again.
 */
public class InvalidTokenException extends Exception {
}
