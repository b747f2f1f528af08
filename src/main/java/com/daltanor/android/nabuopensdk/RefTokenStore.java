/*
 * Keeps the refresh token string in the SDK's shared preferences under one key. Saving writes the
 * token's string, and loading wraps whatever is stored in a new RefreshToken.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;
import android.text.TextUtils;

/**
* Refresh token storage
* 
*/
final class RefTokenStore {
	private static RefTokenStore instance = null;

	private RefTokenStore() {
	}

	protected static RefTokenStore getInstance() {
		if (instance == null) {
			instance = new RefTokenStore();
		}
		return instance;
	}

	protected static void saveRefreshToken(Context ctx, RefreshToken token) {
		SharedPrefs.putString(ctx, "NABU_REF_TOKEN", token.refreshToken);
	}

	protected static boolean hasRefreshToken(Context ctx) {
		// A missing key loads as "" from SharedPrefs, so this returns false when nothing was ever
		// saved.
		return !TextUtils.isEmpty(loadRefreshToken(ctx).refreshToken);
	}

	protected static RefreshToken loadRefreshToken(Context ctx) {
		return new RefreshToken(SharedPrefs.getString(ctx, "NABU_REF_TOKEN"));
	}
}
