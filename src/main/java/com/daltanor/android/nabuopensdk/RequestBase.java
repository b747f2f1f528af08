/*
 * Common base for the requester classes; its constructor takes a Context but keeps nothing.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

class RequestBase {

	protected RequestBase(Context ctx) {
	}
}
