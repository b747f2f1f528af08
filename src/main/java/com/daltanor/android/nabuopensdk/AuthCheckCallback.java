package com.daltanor.android.nabuopensdk;

/**
 * The outcome of checkAppAuthorized: whether the stored refresh token still yields an access
 * token, or why the check could not be made.
 */
public interface AuthCheckCallback {
    void onSuccess(boolean authorized);

    void onFailed(String message);
}
