package com.daltanor.android.nabuopensdk.models;

/**
 * A notification for the band: one line (text1) or two (text1, text2), optional iconID. Unused
 * parts stay empty.
 */
public class NabuNotification {
    public String text1 = "";
    public String text2 = "";
    public String iconID = "";
}
