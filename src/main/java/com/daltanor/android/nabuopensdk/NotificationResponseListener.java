/*
 * Reports every successful notification post to the listener with the fixed text "Success"; the
 * response body is never read.
 */
package com.daltanor.android.nabuopensdk;

import com.android.volley.Response;
import com.daltanor.android.nabuopensdk.interfaces.SendNotificationListener;

final class NotificationResponseListener implements Response.Listener<String>
{
    final SendNotificationListener listener;
    
    NotificationResponseListener(final SendNotificationListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onResponse(final String response) {
        this.listener.onSuccess("Success");
    }
}
