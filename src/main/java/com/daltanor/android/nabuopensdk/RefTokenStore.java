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

	protected static void saveRefreshToken(Context ctx, Rtok rtok) {
		SharedPrefs.putString(ctx, "NABU_REF_TOKEN", rtok.refreshToken);
	}

	protected static boolean hasRefreshToken(Context ctx) {
		Rtok rtok = loadRefreshToken(ctx);
		return !TextUtils.isEmpty(rtok.refreshToken);
	}

	protected static Rtok loadRefreshToken(Context ctx) {
		String refToken = SharedPrefs.getString2(ctx, "NABU_REF_TOKEN");
		return new Rtok(refToken);
	}
}
