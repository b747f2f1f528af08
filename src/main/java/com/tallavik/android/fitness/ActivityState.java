/*
 * Lifecycle stages MyActivity records as its callbacks run.
 */
package com.tallavik.android.fitness;

public enum ActivityState {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_RESUME_FRAG,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY;
}
