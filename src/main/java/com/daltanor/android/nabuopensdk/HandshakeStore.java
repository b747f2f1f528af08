package com.daltanor.android.nabuopensdk;

/**
 * Held by Hi5Fetcher; the SDK keeps nothing in it.
 */
final class HandshakeStore {
}
