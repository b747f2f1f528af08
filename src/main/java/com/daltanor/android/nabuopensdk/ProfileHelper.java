/*
 * Lazily created single instance with no state or behaviour beyond getInstance; the first call
 * creates it.
 */
package com.daltanor.android.nabuopensdk;

final class ProfileHelper {
    private static ProfileHelper instance = null;

    private ProfileHelper() {

    }

    protected static ProfileHelper getInstance() {
        if (instance == null) {
            instance = new ProfileHelper();
        }
        return instance;
    }
}
