package com.daltanor.android.nabuopensdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

final class RequestHelper {

    private static RequestHelper instance = null;

    private RequestHelper() {
    }

    /**
     * Converts the byte argument to an integer by unsigned extension.
     *
     * @param x the {@code byte} to convert
     * @return the argument converted to int by unsigned extension
     */
    public static int toUnsignedInt(byte x) {
        // The mask undoes sign extension, so byte 0xFF gives 255, not -1.
        return ((int) x) & 0xff;
    }

    /**
     * Combines two bytes into one int.
     *
     * @param high the high byte
     * @param low  the low byte
     * @return the combined value
     */
    public static int combineBytes(byte high, byte low) {
        // << and & bind tighter than |, so this is (high << 8) | (low & 0xFF). Only low is masked,
        // so high keeps its sign: (1, 0xF0) gives 496, while (0xFF, 0x00) gives -256.
        return high << 8 | low & 0xFF;
    }

    public static RequestHelper getInstance() {
        if (instance == null) {
            instance = new RequestHelper();
        }
        return instance;
    }

    /**
     * Append the query later after an url.
     *
     * @param url     is the endpoint url
     * @param queries is the list of NameValuePair
     * @return the url with parameters appended later.
     */
    protected static String appendQuery(String url, List<NameValuePair> queries) {
        // A null or empty list returns the url untouched, with no '?' added.
        if (queries == null || queries.size() == 0) {
            return url;
        } else {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(url);

            if (!url.endsWith("?"))
                urlBuilder.append('?');

            return urlBuilder.append(URLEncodedUtils.format(queries, "utf-8")).toString();

        }
    }

    /**
     * The one host setting. When the system property nabu.server.url holds a base URL (for
     * example http://127.0.0.1:8080), each of the six hosts this SDK names is replaced by it and
     * the path and query stay. Unset or empty, the URL stays as written. Read on every call, so it
     * may be set at any time before a request is built.
     */
    static String resolveUrl(String url) {
        String base = System.getProperty("nabu.server.url");
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        return url.replaceFirst("^https://(oauth2\\.wearable|oauth2\\.service|fitness-api|fitness-cloud|api|api\\.wearable)\\.example(?=/|\\?|$)",
                Matcher.quoteReplacement(base.replaceAll("/+$", "")));
    }

    /**
     * Concatenates the string forms of the given objects.
     *
     * @param parts is the objects to concatenate
     * @return a String
     */
    public static synchronized String concat(Object... parts) {
        // StringBuilder.append writes a null element as "null". For example, (404, ":", "x") gives
        // "404:x".
        StringBuilder stringBuilder = new StringBuilder();
        for (Object s : parts) {
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    /**
     * Check network connectivity.
     *
     * @param context is the application context or activity
     * @return true or false
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            // Any exception, including a missing service or a missing permission, reports the
            // device as not connected.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Build an URL with parameters.
     *
     * @param url    is the endpoint url
     * @param params is the parameter names
     * @param values is the parameter values; empty ones are skipped
     * @return the url with the parameters appended
     */
    protected final synchronized String buildUrlWithParams(String url, String[] params, String[] values) {
        List<NameValuePair> queries = new LinkedList<NameValuePair>();
        // params and values are read by the same index, so values must be at least as long as
        // params. A null or empty value drops its name entirely. If every value is dropped, the
        // url comes back unchanged.
        for (int i = 0; i < params.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                queries.add(new BasicNameValuePair(params[i], values[i]));
            }
        }

        return appendQuery(url, queries);
    }

    /**
     * Generates a map of request params.
     *
     * @param context anything
     * @param scopes  optional scopes
     * @return A map of request params.
     */
    protected final synchronized HashMap<String, String> buildRefreshTokenParams(Context context, String scopes) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        // This needs a stored refresh token record, since the loaded record is dereferenced
        // directly.
        params.put("refresh_token", RefTokenStore.loadRefreshToken(context).refreshToken);
        params.put("client_id", SharedPrefs.getString(context, "CLIENT_ID"));
        // The scope key is sent only when scopes is non-empty.
        if (!TextUtils.isEmpty(scopes)) {
            params.put("scope", scopes);
        }
        return params;
    }

    /**
     * Generates a map of header params.
     *
     * @param context anything
     * @return A map of header params.
     */
    protected final synchronized Map<String, String> buildAuthHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Version", "v1");
        // This gives a value like OAuth token="abc". It needs an access token to be stored when it
        // is called.
        headers.put("Authorization", concat("OAuth token=\"", TokenManager.loadToken(context).accessToken, "\""));
        return headers;
    }

    /**
     * This has no Authorization header, for form posts made before a token exists.
     */
    protected final synchronized Map<String, String> buildFormHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    /**
     * Generates a map of header params.
     *
     * @param context anything
     * @return A map of header params.
     */
    protected final synchronized Map<String, String> buildFormAuthHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Version", "v1");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Authorization", concat("OAuth token=\"", TokenManager.loadToken(context).accessToken, "\""));
        return headers;
    }

}
