package com.ralrolia.blinddate.network.models;

/**
 * Wraps a status string and one page of search results.
 */
public class SearchResponse {
    private String status;
    private SearchData data;

    public String getStatus() {
        return status;
    }

    public SearchData getData() {
        return data;
    }
}
