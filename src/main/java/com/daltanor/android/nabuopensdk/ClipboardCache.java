package com.daltanor.android.nabuopensdk;

import com.daltanor.android.nabuopensdk.models.ClipboardData;

/**
 * The clipboard processors look here before asking the server. Nothing in the SDK writes to it
 * and each processor makes its own, so every check misses and the server is always asked.
 */
final class ClipboardCache {

    boolean checkCache(String message, String encodedPrivate, String encodedPublic) {
        return false;
    }

    boolean checkCache(String[] userIDs) {
        return false;
    }

    boolean checkCache() {
        return false;
    }

    ClipboardData[] getClipboardData(String[] userIDs) {
        return new ClipboardData[0];
    }

    ClipboardData[] getMyClipboardData() {
        return new ClipboardData[0];
    }
}
