/*
 * Pairs a VisitorsSummary with a list of BlockListUsers, and toString prints both through their
 * own toString.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class BlockListData {

    private VisitorsSummary summary;
    /**
     * Set to null explicitly, which is the same as the default, so callers must handle a null list
     * as well as an empty one.
     */
    private List<BlockListUsers> users = null;


    public VisitorsSummary getSummary() {
        return summary;
    }

    public void setSummary(VisitorsSummary summary) {
        this.summary = summary;
    }

    public List<BlockListUsers> getUsers() {
        return users;
    }

    public void setUsers(List<BlockListUsers> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        return "Data{" +
                "summary=" + summary +
                ", users=" + users +
                '}';
    }
}
