/*
 * Shows an OAuth sign-in page in a full-screen WebView hosted by this fragment. onCreateView
 * builds the frame and WebView and attaches a FragmentWebViewClient that receives this fragment.
 * onActivityCreated runs later in the fragment lifecycle; it reads client id and scope from the
 * arguments, generates a random state value and loads the authorization URL. The hosting activity
 * must implement FragmentWebViewListener, which is held in listener from attach until detach.
 */
package com.daltanor.android.nabuopensdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.security.SecureRandom;
import java.util.Locale;

public class FragmentWebView extends Fragment {
    protected static FragmentWebView getFragment() {
        return new FragmentWebView();
    }

    WebView webView;
    /**
     * State and scope start empty and are filled in by onActivityCreated, so they hold real values
     * only after it has run.
     */
    String state = "";
    String scope = "";
    FragmentWebViewListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new WebView(inflater.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new FragmentWebViewClient(this));

        frame.addView(webView);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must have been set when the fragment was created; the empty-string default
        // covers only a missing key.
        String clientId = getArguments().getString(NabuOpenSDK.CLIENT_ID, "");

        SecureRandom random = new SecureRandom();
        String alphabet = "asdfghqwerty1234567890";
        // Ten characters, each chosen uniformly by SecureRandom from the alphabet string.
        state = generateString(random, alphabet, 10);
        scope = getArguments().getString(NabuOpenSDK.SCOPE, "");

        Locale locale = this.getResources().getConfiguration().locale;

        // The lang parameter is the locale's toString form, for example en_US.
        String url =
                "https://oauth2.service.example/misoimplicit?response_type=refresh_token&client_id="
                        .concat(clientId)
                        .concat("&state=")
                        .concat(state)
                        .concat("&scope=")
                        .concat(scope)
                        .concat("&lang=")
                        + getLanguageSettingData(locale);

        // onActivityCreated runs after onCreateView, so webView already exists here.
        webView.loadUrl(RequestHelper.resolveUrl(url));
    }

    private static String generateString(SecureRandom rng, String alphabet, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++) {
            PRNGFixes.apply();
            text[i] = alphabet.charAt(rng.nextInt(alphabet.length()));
        }
        return new String(text);
    }

    public String getLanguageSettingData(Locale locale) {
        return locale.toString();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException when the activity does not implement
        // FragmentWebViewListener.
        listener = (FragmentWebViewListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment keeps no reference to an activity it has left.
        listener = null;
        super.onDetach();
    }
}
