package com.daltanor.android.nabuopensdk;

/**
 * How FragmentWebViewClient hands the sign-in page's outcome to the fragment's host.
 */
interface FragmentWebViewListener {
    /** The page returned a refresh token for the state the fragment sent. */
    void onSignInSuccess(String refreshToken);

    /** The page refused the sign-in, or answered for another state. */
    void onSignInFailed(Exception e);
}
