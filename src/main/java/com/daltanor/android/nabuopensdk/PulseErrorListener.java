/*
 * Forwards a Volley failure of the pulse request to the PulseListener, as text produced by
 * ErrorMessages.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltanor.android.nabuopensdk.interfaces.PulseListener;

final class PulseErrorListener implements Response.ErrorListener
{
    final PulseListener listener;
    final Context context;
    
    PulseErrorListener(final PulseListener listener, final Context context) {
        this.listener = listener;
        this.context = context;
    }
    
    @Override
    public final void onErrorResponse(final VolleyError error) {
        // After this call, onReceiveData is not called for the same request.
        this.listener.onReceiveFailed(ErrorMessages.getMessage(error));
    }
}
