package com.ralrolia.blinddate.network.models;

import java.util.List;

/**
 * Wraps a status string and the plans.
 */
public class PriceAndPlansResponse {
    private String status;
    private List<PriceAndPlansData> data;

    public String getStatus() {
        return status;
    }

    public List<PriceAndPlansData> getData() {
        return data;
    }
}
