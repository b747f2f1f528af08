/*
 * Once bound to the auth service, sends it one auth request carrying the given bundle, plus a
 * reply Messenger backed by an AuthHandler. The service's answer therefore comes back through that
 * handler to the same NabuOpenSDK. Send errors go to failAuthentication, and losing the service
 * calls endConnection on the SDK.
 */
package com.daltanor.android.nabuopensdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.daltanor.android.nabuopensdk.exception.AuthorizationFailedException;

import java.lang.ref.WeakReference;

final class AuthServiceConnection implements ServiceConnection
{
    final NabuOpenSDK sdk;
    int    messageType;
    Bundle data;
    
    public AuthServiceConnection(final NabuOpenSDK sdk, final Bundle data) {
        this.sdk = sdk;
        this.messageType = NabuOpenSDK.CLIENT_AUTH_REQ;
        this.data = data;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        sdk.mBound = true;
        final Messenger service = new Messenger(binder);
        // The SDK keeps only a weak reference to the service messenger.
        sdk.messenger = new WeakReference<>(service);
        if (!sdk.mBound) {
            sdk.failAuthentication(new AuthorizationFailedException());
        } else {
            final Message message = Message.obtain(null, messageType);
            // replyTo is where the service sends its answer; AuthHandler reads the token fields
            // out of it.
            message.replyTo = new Messenger(new AuthHandler(sdk));
            message.setData(data);
            try {
                service.send(message);
            } catch (RemoteException e) {
                sdk.failAuthentication(e);
            } catch (Exception e) {
                sdk.failAuthentication(e);
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        sdk.endConnection();
    }
}
