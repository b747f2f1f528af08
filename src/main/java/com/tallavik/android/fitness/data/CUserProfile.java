package com.tallavik.android.fitness.data;

import com.daltanor.android.nabuopensdk.models.UserProfile;

/**
 * The same razerID always yields the same _id; an empty razerID falls back to the avatar URL's
 * hash. u.razerID must not be null.
 */
public class CUserProfile extends UserProfile {
    public Long _id;

    public CUserProfile(UserProfile u) {
        if (u.razerID.length() > 0) { //if RazerID present, hash the RazerID and chuck it as an ID
             _id = (long) u.razerID.hashCode();
        } else {                      //hash the avatar URL instead if razerID isn't found
             _id = (long) u.avatarUrl.hashCode();
        }
        this.firstname = u.firstname;
        this.lastname = u.lastname;
        this.razerID = u.razerID;
        this.avatarUrl = u.avatarUrl;
        this.nickName = u.nickName;
        this.birthYear = u.birthYear;
        this.birthMonth = u.birthMonth;
        this.birthDay = u.birthDay;
        this.gender = u.gender;
        this.height = u.height;
        this.weight = u.weight;
        this.unit = u.unit;
    }

    public CUserProfile(){};
}
