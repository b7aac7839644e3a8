package com.ralrolia.blinddate.network.models;

/**
 * Wraps a status string and the activity points.
 */
public class ActivityPointsResponse {
    private String status;
    private ActivityPointsData data;

    public String getStatus() {
        return status;
    }

    public ActivityPointsData getData() {
        return data;
    }
}
