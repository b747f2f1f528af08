/*
 * Provides a single, lazily created instance that holds no state and has no behaviour of its own.
 */
package com.daltanor.android.nabuopensdk;

/**
 * Singleton.
 */
final class SessionHolder {

    private static SessionHolder instance = null;

    private SessionHolder() {
    }

    protected static SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }
}
