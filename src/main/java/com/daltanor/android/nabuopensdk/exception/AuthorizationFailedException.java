package com.daltanor.android.nabuopensdk.exception;

/**
 * The utility app or the sign-in page refused the authorization.
 */
public class AuthorizationFailedException extends Exception {
}
