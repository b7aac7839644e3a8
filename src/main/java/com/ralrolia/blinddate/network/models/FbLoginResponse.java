package com.ralrolia.blinddate.network.models;

/**
 * Reply of the Facebook registration; data carries the login token under the key JWTtoken and
 * whether the member's profile is complete (is_completed).
 */
public class FbLoginResponse {
    private String status;
    private Data data;

    public String getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String JWTtoken;
        private boolean is_completed;

        public String getJWTtoken() {
            return JWTtoken;
        }

        public boolean is_completed() {
            return is_completed;
        }
    }
}
