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
                final String resp1 = message.getData().getString("RESP1");
                final String resp2 = message.getData().getString("RESP2");
                final int resp3 = message.getData().getInt("RESP3");
                final String resp4 = message.getData().getString("RESP4");
                try {
                    sdk.successAuthentication(resp1, resp2, resp3, resp4, "");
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
