package com.ralrolia.blinddate.network.models;

/**
 * Reply of the Facebook registration; data carries the login token under the key JWTtoken.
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

        public String getJWTtoken() {
            return JWTtoken;
        }
    }
}
