/*
 * Counts the user as authenticated if a refresh token is stored, and otherwise only if a valid
 * access token is stored.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

final class AuthChecker {
    protected static boolean isAuthenticated(Context context) {
        boolean authenticated = RefTokenStore.hasRefreshToken(context);
        if (!authenticated) {
            authenticated = TokenManager.hasValidToken(context);
        }
        return authenticated;
    }
}
