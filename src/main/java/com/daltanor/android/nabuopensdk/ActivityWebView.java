package com.daltanor.android.nabuopensdk;

import android.app.Activity;
import android.os.Bundle;

import com.daltanor.android.nabuopensdk.exception.AuthorizationFailedException;
import com.daltanor.android.nabuopensdk.exception.NabuException;

/**
 * The web sign-in NabuOpenSDK.initiate opens when no utility app is installed. It shows
 * FragmentWebView with the clientId and SCOPE extras it was started with. A refresh token from the
 * page is stored, an access token is fetched from the token endpoint, and the NabuAuthListener
 * given to initiate hears the outcome, as on the utility app's path. Leaving the page before it
 * answers counts as a refusal.
 */
public class ActivityWebView extends Activity implements FragmentWebViewListener {

    private boolean completed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            FragmentWebView fragment = FragmentWebView.getFragment();
            fragment.setArguments(new Bundle(getIntent().getExtras()));
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onSignInSuccess(String refreshToken) {
        RefTokenStore.saveRefreshToken(this, new RefreshToken(refreshToken));
        AuthRequestClient.requestToken(this, getIntent().getStringExtra(NabuOpenSDK.SCOPE), new AuthCallback() {
            @Override
            public void onSuccess(AccessToken token) {
                completed = true;
                NabuOpenSDK sdk = NabuOpenSDK.getInstance(ActivityWebView.this);
                if (sdk.nabuAuthCallback != null)
                    sdk.nabuAuthCallback.onAuthSuccess("Authentication Success");
                sdk.onDestroy(ActivityWebView.this);
                finish();
            }

            @Override
            public void onFailed(String errorMsg) {
                onSignInFailed(new NabuException(errorMsg));
            }
        });
    }

    @Override
    public void onSignInFailed(Exception e) {
        completed = true;
        NabuOpenSDK.getInstance(this).failAuthentication(e);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && !completed) {
            onSignInFailed(new AuthorizationFailedException());
        }
        super.onDestroy();
    }
}
