package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

/**
 * The profile fields every kind of member object shares (User, ListUser, chat contacts, blocked
 * members). Serializable, so a member can travel in an Intent extra.
 */
public class UserBaseModel implements Serializable
{
    protected String _id;
    protected String name;
    protected String email;
    protected String gender;
    protected String date_of_birth;
    protected String country_code;
    protected String city;
    protected String area;
    protected String about_me;
    protected boolean is_online;
    protected Photo profile_photo;
    protected Verification verification;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDate_of_birth() {
        return date_of_birth;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getAbout_me() {
        return about_me;
    }

    /**
     * Named like the field rather than isX, like is_completed() in User.
     */
    public boolean is_online() {
        return is_online;
    }

    public void setIs_online(boolean is_online) {
        this.is_online = is_online;
    }

    public Photo getProfile_photo() {
        return profile_photo;
    }

    public void setProfile_photo(Photo profile_photo) {
        this.profile_photo = profile_photo;
    }

    public Verification getVerification() {
        return verification;
    }
}
