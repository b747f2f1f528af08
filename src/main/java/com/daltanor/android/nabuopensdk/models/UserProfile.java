package com.daltanor.android.nabuopensdk.models;

/**
 * The user's profile. Fields the server leaves out stay empty, never null.
 */
public class UserProfile {
    public String firstname = "";
    public String lastname = "";
    public String razerID = "";
    public String avatarUrl = "";
    public String nickName = "";
    public String birthYear = "";
    public String birthMonth = "";
    public String birthDay = "";
    public String gender = "";
    public String height = "";
    public String weight = "";
    public String unit = "";
}
