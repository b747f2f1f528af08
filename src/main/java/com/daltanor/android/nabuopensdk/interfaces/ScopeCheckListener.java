/*
 * Receives an array of scope names, or the message of a failed check.
 */
package com.daltanor.android.nabuopensdk.interfaces;

public interface ScopeCheckListener {
    void onSuccess(String[] scopes);
    void onFailed(String message);
}
