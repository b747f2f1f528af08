/*
 * Resumes a notification send after the token request ends. On success it enqueues the
 * notification with the saved context and listener; on failure it passes the error text to the
 * listener.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.SendNotificationListener;
import com.daltanor.android.nabuopensdk.models.NabuNotification;

final class NotificationAuthCallback implements AuthCallback
{
    final NotificationSender sender;
    final Context context;
    final NabuNotification notification;
    final SendNotificationListener listener;
    
    NotificationAuthCallback(final NotificationSender sender, final Context context, final NabuNotification notification, final SendNotificationListener listener) {
        this.sender = sender;
        this.context = context;
        this.notification = notification;
        this.listener = listener;
    }
    
    @Override
    public final void onSuccess(final AccessToken token) {
        // The token received here is not passed on, because NotificationRequest builds its own
        // auth headers from the context.
        NotificationSender.enqueueNotification(this.context, this.notification, this.listener);
    }

	@Override
	public final void onFailed(String error) {
		listener.onFailed(error);
	}
}
