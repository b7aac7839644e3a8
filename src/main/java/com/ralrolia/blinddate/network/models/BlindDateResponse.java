package com.ralrolia.blinddate.network.models;

/**
 * Wraps a status string and the blind-date matches.
 */
public class BlindDateResponse {
    private String status;
    private BlindDateResponseData data;

    public String getStatus() {
        return status;
    }

    public BlindDateResponseData getData() {
        return data;
    }
}
