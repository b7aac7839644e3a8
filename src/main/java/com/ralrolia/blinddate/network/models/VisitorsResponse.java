package com.ralrolia.blinddate.network.models;

/**
 * Wraps a status string and one page of visitors.
 */
public class VisitorsResponse {
    private String status;
    private VisitorsData data;

    public String getStatus() {
        return status;
    }

    public VisitorsData getData() {
        return data;
    }
}
