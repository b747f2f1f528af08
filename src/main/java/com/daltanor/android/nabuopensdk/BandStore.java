package com.daltanor.android.nabuopensdk;

/**
 * Held by BandListFetcher; the SDK keeps nothing in it.
 */
final class BandStore {
}
