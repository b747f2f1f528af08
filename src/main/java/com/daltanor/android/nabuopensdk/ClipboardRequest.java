/*
 * Defines the authenticated GET of the user's storage document, sending its success and error
 * callbacks to the same ReadClipboardListener.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Request;
import com.daltanor.android.nabuopensdk.interfaces.ReadClipboardListener;

final class ClipboardRequest extends AuthenticatedRequest {
	/**
	 * Built once when the class loads, by joining the host and the path.
	 */
	public static final String USER_STORAGE_URL = RequestHelper.concat("https://fitness-cloud.example", "/api/user_storage/self.json");

	protected ClipboardRequest(Context ctx, ReadClipboardListener listener) {
		super(ctx, Request.Method.GET, RequestHelper.appendQuery(USER_STORAGE_URL, null),
				new ClipboardResponseListener(listener, ctx),
				new ClipboardErrorListener(listener, ctx));
	}
}
