/*
 * Forwards a Volley failure of a notification post to the SendNotificationListener, as text from
 * ErrorMessages.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltanor.android.nabuopensdk.interfaces.SendNotificationListener;

final class NotificationErrorListener implements Response.ErrorListener
{
    final SendNotificationListener listener;
    final Context context;
    
    NotificationErrorListener(final SendNotificationListener listener, final Context context) {
        this.listener = listener;
        this.context = context;
    }
    
    @Override
    public final void onErrorResponse(final VolleyError error) {
        // Each error call ends the send with onFailed; nothing is retried here.
        this.listener.onFailed(ErrorMessages.getMessage(error));
    }
}
