package com.daltanor.android.nabuopensdk.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user's clipboard entry, as written by createUpdateClipboard: the message and the two
 * URL-safe Base64 parts.
 */
public class ClipboardData {
    public String message;
    @JsonProperty("private_data")
    public String privateData;
    @JsonProperty("public_data")
    public String publicData;
}
