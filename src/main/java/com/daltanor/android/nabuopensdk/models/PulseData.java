package com.daltanor.android.nabuopensdk.models;

/**
 * A pulse record; the SDK and the app read none of its fields.
 */
public class PulseData {
}
