/*
 * Reads clipboards, either for a list of user ids or for the caller. Both entry points first
 * answer from ClipboardCache when checkCache returns true. Otherwise they use the current token if
 * TokenManager reports it valid, or request a token and continue in the success callback. The
 * batch path joins the ids into one comma-separated openid parameter. The own-clipboard path
 * queues a ClipboardRequest with no parameters.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.daltanor.android.nabuopensdk.interfaces.ReadClipboardListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReadClipboardProcessor extends RequestBase {
    /**
     * The cache lets repeated reads be answered without a request whenever checkCache returns
     * true.
     */
    ClipboardCache cache = new ClipboardCache();

    protected ReadClipboardProcessor(Context context) {
        super(context);
    }

    final void batchReadClipboardRequest(final Context context, final String[] userIDs,
                                         final ReadClipboardListener listener) {
        // Example: {"a","b","c"} becomes "a,b,c". Every id gets a trailing comma, and the last
        // comma is cut off; with no ids the value stays empty.
        String joinedUserIds = "";
        StringBuilder builder = new StringBuilder();
        for (String userID : userIDs) {
            builder.append(userID).append(",");
        }
        if (builder.length() > 0) {
            joinedUserIds = builder.substring(0, builder.length() - 1);
        }
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("openid", joinedUserIds));
        RequestQueueHolder.getInstance().requestQueue.add(new ReadClipboardRequest(context, data, listener));
    }

    final void readClipboardRequest(final Context context, final ReadClipboardListener listener) {
        RequestQueueHolder.getInstance().requestQueue.add(new ClipboardRequest(context, listener));
    }

    protected void readClipboard(final Context context, String scopes, final String[] userIDs,
                                 final ReadClipboardListener listener) {
        // A null or empty id list fails at once, before the cache or the token is checked.
        if (userIDs == null || userIDs.length == 0) {
            listener.onReceiveFailed("userID list is empty.");
        } else if (cache.checkCache(userIDs)) {
            // The cached entries for these ids are returned and no request is queued.
            listener.onReceiveData(cache.getClipboardData(userIDs));
        } else {
            if (TokenManager.hasValidToken(context)) {
                batchReadClipboardRequest(context, userIDs, listener);
            } else {
                // On a failed token fetch the listener gets the message; on success the batch read
                // goes ahead with the same ids.
                AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        batchReadClipboardRequest(context, userIDs, listener);
                    }

                    @Override
                    public void onFailed(String message) {
                        listener.onReceiveFailed(message);
                    }
                });
            }
        }
    }

    /**
     * Follows the same order as readClipboard but takes no id list; the argument-free checkCache
     * decides whether the caller's own clipboard is served locally.
     */
    protected void readMyClipboard(final Context context, String scopes,
                                   final ReadClipboardListener listener) {
        if (cache.checkCache()) {
            listener.onReceiveData(cache.getMyClipboardData());
        } else {
            if (TokenManager.hasValidToken(context)) {
                readClipboardRequest(context, listener);
            } else {
                AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        readClipboardRequest(context, listener);
                    }

                    @Override
                    public void onFailed(String message) {
                        listener.onReceiveFailed(message);
                    }
                });
            }
        }
    }
}
