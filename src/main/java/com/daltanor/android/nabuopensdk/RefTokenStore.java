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
		RefreshToken token = loadRefreshToken(ctx);
		return !TextUtils.isEmpty(token.refreshToken);
	}

	protected static RefreshToken loadRefreshToken(Context ctx) {
		String refToken = SharedPrefs.getString(ctx, "NABU_REF_TOKEN");
		return new RefreshToken(refToken);
	}
}
