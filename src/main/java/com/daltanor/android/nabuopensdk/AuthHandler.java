/*
 * Turns a reply from the auth service into an SDK outcome. A message with what 299 carries four
 * token fields in its data bundle, which go to successAuthentication. What 300 reports failure,
 * and any other value is ignored.
 */
package com.daltanor.android.nabuopensdk;

import android.os.Handler;
import android.os.Message;

import com.daltanor.android.nabuopensdk.exception.AuthorizationFailedException;

final class AuthHandler extends Handler
{
    final NabuOpenSDK sdk;

    AuthHandler(final NabuOpenSDK sdk) {
        this.sdk = sdk;
    }
    
    @Override
    public final void handleMessage(final Message message) {
        switch (message.what) {
            case 299: {
                final String accessToken = message.getData().getString("RESP1");
                final String refreshToken = message.getData().getString("RESP2");
                final int expiresIn = message.getData().getInt("RESP3");
                final String tokenType = message.getData().getString("RESP4");
                // An exception thrown while the SDK stores the token is still reported to the
                // caller, as an authentication failure.
                try {
                    sdk.successAuthentication(accessToken, refreshToken, expiresIn, tokenType, "");
                }
                catch (Exception ex) {
                    sdk.failAuthentication(ex);
                }
                break;
            }
            case 300: {
                sdk.failAuthentication(new AuthorizationFailedException());
                break;
            }
            default:
                break;
        }
    }
}
