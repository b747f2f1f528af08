/*
 * Keeps an access token answer, read by Jackson through the JsonProperty names, and carries it
 * between components as a Parcelable. isNotExpired treats timeStamp as epoch milliseconds of issue
 * and expiresIn as seconds. The Parcel constructor reads fields in the order writeToParcel writes
 * them; tokenType is not parcelled and keeps its empty default.
 */
package com.daltanor.android.nabuopensdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

class AccessToken implements Parcelable {
    public static final Parcelable.Creator<AccessToken> CREATOR = new Parcelable.Creator<AccessToken>() {
        public AccessToken createFromParcel(Parcel in) {
            return new AccessToken(in);
        }

        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
    @JsonProperty("access_token")
    protected String accessToken = "";
    @JsonProperty("expires_in")
    protected int expiresIn = -1;
    @JsonProperty("token_type")
    protected String tokenType = "";
    @JsonProperty("open_id")
    protected String openId = "";
    @JsonProperty("scope")
    protected String scope;
    protected long timeStamp;

    private AccessToken(Parcel in) {
        accessToken = in.readString();
        expiresIn = in.readInt();
        scope = in.readString();
        timeStamp = in.readLong();
        openId = in.readString();
    }

    public AccessToken() {

    }

    public AccessToken(String accessToken, int expiresIn, String scope, long timeStamp, String openId) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.timeStamp = timeStamp;
        this.openId = openId;
    }

    protected final boolean isNotExpired() {
        synchronized (this) {
            // The 1000L makes the product a long, so a large expiresIn cannot overflow int; for
            // example, expiresIn 3600 keeps the token valid for 3,600,000 ms after timeStamp.
            return System.currentTimeMillis() < timeStamp + expiresIn * 1000L;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AccessToken [aT=" + accessToken + ", exp=" + expiresIn
                + ", tokenType=" + tokenType
                + ", scope=" + scope + ", timeStamp=" + timeStamp + ", userID=" + openId + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeInt(expiresIn);
        dest.writeString(scope);
        dest.writeLong(timeStamp);
        dest.writeString(openId);
    }
}
