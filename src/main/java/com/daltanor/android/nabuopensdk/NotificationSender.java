/*
 * Sends a notification either at once or after getting a token. With a valid stored token, the
 * request goes straight onto the shared Volley queue. Otherwise a token is requested for the given
 * scopes, and NotificationAuthCallback enqueues the notification on success or reports the error.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.SendNotificationListener;
import com.daltanor.android.nabuopensdk.models.NabuNotification;

/**
 * Interface for sending notifications
 *
 */
final class NotificationSender extends RequestBase
{
    protected NotificationSender(final Context context) {
        super(context);
    }
    
    static void enqueueNotification(final Context context, final NabuNotification notification, final SendNotificationListener listener) {
        // Every notification request goes onto the single queue held by RequestQueueHolder.
        RequestQueueHolder.getInstance().requestQueue.add(new NotificationRequest(context, notification, listener));
    }
    
    protected final void sendNotification(final Context context, final String scopes, final NabuNotification notification, final SendNotificationListener listener) {
		boolean hasToken = TokenManager.hasValidToken(context);
		if(hasToken)
        {
            enqueueNotification(context, notification, listener);
        }
        else
        {
            final AuthCallback authCallback = new NotificationAuthCallback(this, context, notification, listener);
            
            AuthRequestClient.requestToken(context, scopes, authCallback);
        }
    }
}
