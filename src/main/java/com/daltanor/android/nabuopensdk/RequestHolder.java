/*
 * An empty class with no members; PulseRequester creates one as a field.
 */
package com.daltanor.android.nabuopensdk;

final class RequestHolder {
}
