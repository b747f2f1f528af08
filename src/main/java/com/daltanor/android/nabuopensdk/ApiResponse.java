/*
 * Holds the numeric code and message read from a server reply's JSON keys "code" and "message";
 * null fields are left out when serialised.
 */
package com.daltanor.android.nabuopensdk;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
class ApiResponse {

    @JsonProperty(value = "code")
    protected int code = -1;

    @JsonProperty(value = "message")
    protected String message = "";

    @Override
    public String toString() {
        // Gives the code, a colon, then the message, so "-1:" when neither key was read.
        return RequestHelper.concat(code, ":", message);
    }
}
