/*
 * Pairs a VisitorsSummary with a list of VisitorUser records, using the same summary type as
 * SearchData. visitors stays null until set, and both getters return the stored references.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class VisitorsData {

    private VisitorsSummary summary;
    private List<VisitorUser> visitors;

    public VisitorsSummary getSummary() {
        return summary;
    }

    public void setSummary(VisitorsSummary summary) {
        this.summary = summary;
    }

    public List<VisitorUser> getVisitors() {
        return visitors;
    }

    public void setVisitors(List<VisitorUser> visitors) {
        this.visitors = visitors;
    }
}
