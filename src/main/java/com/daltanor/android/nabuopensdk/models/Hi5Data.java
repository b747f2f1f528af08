package com.daltanor.android.nabuopensdk.models;

/**
 * A hi5 (handshake) record; the SDK and the app read none of its fields.
 */
public class Hi5Data {
}
