package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.interfaces.UserIDListener;

final class NabuOpenSDK$4 implements AuthCallback {
    final NabuOpenSDK sdk;
    final UserIDListener listener;

    NabuOpenSDK$4(final NabuOpenSDK sdk,
                         final UserIDListener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(final Atok atok) {
        this.listener.onReceiveData(atok.openId);
    }

    @Override
    public final void onFailed(final String message) {
        this.listener.onReceiveFailed(message);
    }
}
