/*
 * Relays a Volley failure of the clipboard request to the caller's ReadClipboardListener, as
 * message text built by ErrorMessages.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltanor.android.nabuopensdk.interfaces.ReadClipboardListener;

/**
 * Clipboard error listener
 * 
 */
final class ClipboardErrorListener implements Response.ErrorListener
{
	final ReadClipboardListener listener;
	final Context context;
	
	ClipboardErrorListener(final ReadClipboardListener listener, final Context context) {
		this.listener = listener;
		this.context = context;
	}
	
	@Override
	public final void onErrorResponse(final VolleyError error) {
		// The listener gets only the string from ErrorMessages, not the VolleyError itself.
		this.listener.onReceiveFailed(ErrorMessages.getMessage(error));
	}
}
