package com.ralrolia.blinddate.network.models;

/**
 * Reply of the profile calls: data is the full User; GET users also sends the short profile at
 * the top-level key myProfile.
 */
public class MyProfileResponse {
    private String status;
    private String message;
    private User data;
    private MyProfile myProfile;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public User getData() {
        return data;
    }

    public MyProfile getMyProfile() {
        return myProfile;
    }
}
