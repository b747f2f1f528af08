/*
 * Persists the access token's five fields in shared preferences under fixed keys and rebuilds an
 * AccessToken from them. hasValidToken loads that rebuilt token and asks whether it is still
 * unexpired. The fetch clients call it before each request. Token requests call clearToken and
 * then saveToken, so the stored values come from a single reply.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

final class TokenManager {
    private static TokenManager instance = null;

    private TokenManager() {

    }

    protected static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    protected static void saveToken(Context context, AccessToken token) {
        SharedPrefs.putString(context, "NABU_TOKEN", token.accessToken);
        SharedPrefs.putString(context, "NABU_SCOPE", token.scope);
        SharedPrefs.putInt(context, "NABU_TOKEN_EXPIRY", token.expiresIn);
        SharedPrefs.putLong(context, "NABU_TOKEN_TIMESTAMP", token.timeStamp);
        SharedPrefs.putString(context, "OPEN_ID", token.openId);
    }

    /**
     * Reads preferences on every call, so a token just saved by a token request is seen on the
     * next check.
     */
    protected static boolean hasValidToken(Context context) {
        return loadToken(context).isNotExpired();
    }

    /**
     * Removes the same five keys that saveToken writes; a key added to one method must be added to
     * the other and to loadToken.
     */
    protected static void clearToken(Context context) {
        SharedPrefs.remove(context, "NABU_TOKEN");
        SharedPrefs.remove(context, "NABU_SCOPE");
        SharedPrefs.remove(context, "NABU_TOKEN_EXPIRY");
        SharedPrefs.remove(context, "NABU_TOKEN_TIMESTAMP");
        SharedPrefs.remove(context, "OPEN_ID");
    }

    protected static AccessToken loadToken(Context context) {
        // Argument order follows the AccessToken constructor: token, expiry, scope, timestamp, open id.
        // This differs from the order saveToken writes them.
        return new AccessToken(
                SharedPrefs.getString(context, "NABU_TOKEN"),
                SharedPrefs.getInt(context, "NABU_TOKEN_EXPIRY"),
                SharedPrefs.getString(context, "NABU_SCOPE"),
                SharedPrefs.getLong(context, "NABU_TOKEN_TIMESTAMP"),
                SharedPrefs.getString(context, "OPEN_ID"));
    }
}
