package com.daltanor.android.nabuopensdk;

/**
 * The refresh token a sign-in handed over; RefTokenStore keeps it.
 */
final class RefreshToken {
    protected String refreshToken;

    RefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
