/*
 * Keeps one process-wide Volley queue that the request classes add to. initRequestQueue must run
 * before any enqueue, because the enqueue methods read requestQueue directly.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the Request Queue for the request classes. Singleton.
 */
final class RequestQueueHolder {

    private static RequestQueueHolder instance;
    protected RequestQueue requestQueue;
    final Object lock = new Object();

    private RequestQueueHolder() {
    }

    protected static RequestQueueHolder getInstance() {
        if (instance == null) {
            instance = new RequestQueueHolder();
        }
        return instance;
    }

    protected final void initRequestQueue(Context context) {
        synchronized (lock) {
            // Because of this check under the lock, repeat calls keep the first queue and the
            // Context it was created with.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }

        }
    }
}
