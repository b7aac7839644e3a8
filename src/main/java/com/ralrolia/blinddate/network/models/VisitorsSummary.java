package com.ralrolia.blinddate.network.models;

/**
 * Paging summary of a list reply; total counts every item on the server.
 */
public class VisitorsSummary {
    private int total;

    public int getTotal() {
        return total;
    }
}
