package com.ralrolia.blinddate.network.models;

/**
 * Reply of log-in, token refresh, forgot and reset password; data carries the token when there is
 * one.
 */
public class LoginResponse {
    private String status;
    private String message;
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
