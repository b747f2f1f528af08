/*
 * Builds the POST that sends a notification. Its form parameters come from a NabuNotification, and
 * its auth headers are built once when the request is constructed. Success and failure reach the
 * SendNotificationListener through the notification response and error listeners.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Request;
import com.daltanor.android.nabuopensdk.interfaces.SendNotificationListener;
import com.daltanor.android.nabuopensdk.models.NabuNotification;

import java.util.HashMap;
import java.util.Map;

final class NotificationRequest extends BaseNabuRequest
{
    protected static final String NOTIFICATION_URL;
    NabuNotification notification;
    private Map<String, String> headers;
    
    static {
        NOTIFICATION_URL = RequestHelper.concat("https://fitness-cloud.example", "/api/notification");
    }
    
    protected NotificationRequest(final Context context, final NabuNotification notification, final SendNotificationListener listener) {
        super(context, Request.Method.POST, NotificationRequest.NOTIFICATION_URL, new NotificationResponseListener(listener), new NotificationErrorListener(listener, context));
        this.notification = notification;
        // The headers are computed here rather than in getHeaders, so every call to getHeaders
        // returns the same map.
        this.headers = RequestHelper.getInstance().buildFormAuthHeaders(context);
    }
    
    @Override
    public final Map<String, String> getHeaders() {
        return this.headers;
    }
    
    @Override
    protected final Map<String, String> getParams() {
        final Map<String, String> hashMap = new HashMap<String, String>();
        // An empty text2 selects the single-line form. For example, text1 "Hi" with text2 "" sends
        // textline=Hi; otherwise textline1 and textline2 are both sent. text2 and iconID must not
        // be null.
        if (!this.notification.text2.equalsIgnoreCase("")) {
            hashMap.put("textline1", this.notification.text1);
            hashMap.put("textline2", this.notification.text2);
        }
        else {
            hashMap.put("textline", this.notification.text1);
        }
        // The icon parameter is left out when iconID is empty.
        if (!this.notification.iconID.equalsIgnoreCase("")) {
            hashMap.put("icon", this.notification.iconID);
        }
        return hashMap;
    }
}
