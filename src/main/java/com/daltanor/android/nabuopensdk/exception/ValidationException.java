package com.daltanor.android.nabuopensdk.exception;

/**
 * A request argument is out of range, such as a start after its end.
 */
public class ValidationException extends Exception {
}
