/*
 * Wraps a status string and a BlockListData payload, and nests the payload's text in its own
 * toString output.
 */
package com.ralrolia.blinddate.network.models;

public class BlockListResponse {
    private String status;
    /**
     * Null when unset, and getData returns it without checks, so callers test it before reading
     * summary or users.
     */
    private BlockListData data;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BlockListData getData() {
        return data;
    }

    public void setData(BlockListData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SearchResponse{" +
                "status='" + status + '\'' +
                ", data=" + data +
                '}';
    }
}
