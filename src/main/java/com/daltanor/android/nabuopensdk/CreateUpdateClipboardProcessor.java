/*
 * Writes the caller's clipboard: a message plus private and public byte payloads.
 * createUpdateClipboard Base64-encodes both payloads and checks them against a per-processor
 * cache. When the cache does not match, it makes sure a token is valid, asking AuthRequestClient
 * for one if needed. createUpdateRequest then builds the JSON body and queues the request. Cache
 * hits, token failures and body errors all end in a listener call made here, while the queued
 * request handles the network result.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;
import android.util.Base64;

import com.daltanor.android.nabuopensdk.interfaces.CreateUpdateClipboardListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUpdateClipboardProcessor extends RequestBase {
    /**
     * The cache is consulted before any network work; when checkCache returns true for the encoded
     * values, no request is made.
     */
    ClipboardCache cache = new ClipboardCache();

    protected CreateUpdateClipboardProcessor(Context context) {
        super(context);
    }

    final void createUpdateRequest(final Context context, final String message,
                                   final String encodedPrivate, final String encodedPublic,
                                   final CreateUpdateClipboardListener listener) {
        // The body is built as text and reparsed; JSONObject.quote escapes each value, so quotes
        // or backslashes in the message cannot break the object's structure.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"message\"").append(":").append(JSONObject.quote(message)).append(",");
        builder.append("\"private_data\"").append(":").append(JSONObject.quote(encodedPrivate)).append(",");
        builder.append("\"public_data\"").append(":").append(JSONObject.quote(encodedPublic)).append("}");
        try {
            JSONObject bodyObject = new JSONObject(builder.toString());
            RequestQueueHolder.getInstance().requestQueue.add(new CreateUpdateClipboardRequest(context, bodyObject, listener));
        } catch (JSONException e) {
            // A body that fails to parse is reported through the listener instead of being thrown
            // to the caller.
            listener.onReceiveFailed(e.toString());
        }
    }

    protected void createUpdateClipboard(final Context context, final String scopes,
                                         final String message, final byte[] privateData,
                                         final byte[] publicData,
                                         final CreateUpdateClipboardListener listener) {
        // URL-safe Base64 uses - and _ in place of + and /. The cache compares the encoded
        // strings, so the flags used here decide what counts as a match.
        final String encodedPrivate = Base64.encodeToString(privateData, Base64.URL_SAFE);
        final String encodedPublic = Base64.encodeToString(publicData, Base64.URL_SAFE);
        if (cache.checkCache(message, encodedPrivate, encodedPublic)) {
            // On a cache hit the listener succeeds immediately and nothing is queued.
            listener.onReceiveData();
        } else {
            if (TokenManager.hasValidToken(context)) {
                createUpdateRequest(context, message, encodedPrivate, encodedPublic, listener);
            } else {
                // Without a valid token, the write waits for a token fetch; the captured final
                // arguments are reused unchanged in onSuccess.
                AuthRequestClient.requestToken(context, scopes, new AuthCallback() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        createUpdateRequest(context, message, encodedPrivate, encodedPublic, listener);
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
