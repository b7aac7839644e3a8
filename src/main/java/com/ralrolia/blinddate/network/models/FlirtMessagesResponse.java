/*
 * Wraps a status string and a list of Flirtmessage entries, and toString nests the text of each
 * entry.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class FlirtMessagesResponse {
    private String status;
    /**
     * Starts as null and stays null until setFlirtmessages runs, so callers check for null as well
     * as empty before iterating.
     */
    private List<Flirtmessage> flirtmessages = null;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Flirtmessage> getFlirtmessages() {
        return flirtmessages;
    }

    public void setFlirtmessages(List<Flirtmessage> flirtmessages) {
        this.flirtmessages = flirtmessages;
    }

    @Override
    public String toString() {
        return "FlirtMessagesResponse{" +
                "status='" + status + '\'' +
                ", flirtmessages=" + flirtmessages +
                '}';
    }
}
