package com.daltanor.android.nabuopensdk;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltanor.android.nabuopensdk.exception.AuthorizationFailedException;
import com.daltanor.android.nabuopensdk.exception.NabuException;

/**
 * Watches the sign-in page FragmentWebView opens. The page ends by redirecting to a URL whose query
 * carries the outcome and the state the fragment sent:
 * <pre>
 *   any-url?refresh_token=TOKEN&amp;state=STATE   signed in
 *   any-url?error=REASON&amp;state=STATE          refused
 * </pre>
 * Only the query is read; scheme, host and path may be anything. Other URLs load as usual.
 */
final class FragmentWebViewClient extends WebViewClient {
    final FragmentWebView fragment;

    FragmentWebViewClient(FragmentWebView fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String refreshToken = uri.getQueryParameter("refresh_token");
        String error = uri.getQueryParameter("error");
        if ((refreshToken == null && error == null) || fragment.listener == null) {
            return false;
        }
        if (!fragment.state.equals(uri.getQueryParameter("state"))) {
            fragment.listener.onSignInFailed(new AuthorizationFailedException());
        } else if (refreshToken == null) {
            fragment.listener.onSignInFailed(new NabuException(error));
        } else {
            fragment.listener.onSignInSuccess(refreshToken);
        }
        return true;
    }
}
