package com.daltanor.android.nabuopensdk;

/**
 * The refresh token a sign-in handed over; RefTokenStore keeps it.
 */
final class Rtok {
    protected String refreshToken;

    Rtok(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
