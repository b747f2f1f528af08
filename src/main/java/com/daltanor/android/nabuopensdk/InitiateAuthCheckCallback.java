/*
 * Decides initiate's next step from the authorization check. A stored token that still works
 * reports success to the listener at once; an unauthorized answer starts a fresh authentication
 * with the installed utility apps.
 */
package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.interfaces.NabuAuthListener;

final class InitiateAuthCheckCallback implements AuthCheckCallback {

  final NabuOpenSDK sdk;
  final boolean utilityInstalled;
  final boolean utilityLiteInstalled;
  final NabuAuthListener listener;

  InitiateAuthCheckCallback(final NabuOpenSDK sdk, final boolean utilityInstalled,
      final boolean utilityLiteInstalled,
      final NabuAuthListener listener) {
    this.sdk = sdk;
    this.utilityInstalled = utilityInstalled;
    this.utilityLiteInstalled = utilityLiteInstalled;
    this.listener = listener;
  }

  @Override
  public final void onFailed(final String message) {
    // A failed check is handled like an unauthorized answer, so sign-in goes ahead instead of
    // reporting the error.
    sdk.startAuthentication(this.utilityInstalled, this.utilityLiteInstalled);
  }

  @Override
  public final void onSuccess(final boolean authorized) {
    if (!authorized) {
      sdk.startAuthentication(this.utilityInstalled, this.utilityLiteInstalled);
    } else {
      this.listener.onAuthSuccess("Authentication Success");
    }
  }
}
