package com.ralrolia.blinddate.network.models;

/**
 * GET users as the login screen reads it: the short profile sits at data.myProfile.
 */
public class GetMyProfileResponse {
    private String status;
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private GetMyProfileResponseData myProfile;

        public GetMyProfileResponseData getMyProfile() {
            return myProfile;
        }
    }
}
