package com.daltanor.android.nabuopensdk;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns an exception into the message a listener gets. A Volley error with an HTTP answer gives
 * "code:message" read from the body as an ApiResponse (the HTTP status stands in when the body
 * has no code). Any other exception gives its message, or its class name when it has none.
 * The SDK's files call this rule under five names.
 */
final class ErrorMessages {

    static String toMessage(Exception e) {
        if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
            NetworkResponse networkResponse = ((VolleyError) e).networkResponse;
            ApiResponse answer = null;
            try {
                answer = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                        .readValue(networkResponse.data, ApiResponse.class);
            } catch (Exception notAnApiResponse) {
                // The status alone is reported.
            }
            if (answer == null) {
                answer = new ApiResponse();
            }
            if (answer.code == -1) {
                answer.code = networkResponse.statusCode;
            }
            return answer.toString();
        }
        return TextUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
    }

    static String getMessage(Exception e) {
        return toMessage(e);
    }

    static String fromException(Exception e) {
        return toMessage(e);
    }

    static String getErrorMessage(Exception e) {
        return toMessage(e);
    }

    static String fromVolleyError(VolleyError e) {
        return toMessage(e);
    }
}
