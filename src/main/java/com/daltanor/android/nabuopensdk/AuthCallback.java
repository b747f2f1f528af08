/*
 * Reports a token request's outcome: the new token, or an error message.
 */
package com.daltanor.android.nabuopensdk;

interface AuthCallback {
    void onSuccess(AccessToken token);
    void onFailed(String errorMsg);
}
