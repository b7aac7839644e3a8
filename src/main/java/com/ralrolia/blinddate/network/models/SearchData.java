/*
 * Pairs a VisitorsSummary with a list of ListUser results. users stays null until set, and
 * toString labels its output "Data{" while printing both parts through their own toString.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class SearchData {

    private VisitorsSummary summary;
    private List<ListUser> users = null;

    public VisitorsSummary getSummary() {
        return summary;
    }

    public void setSummary(VisitorsSummary summary) {
        this.summary = summary;
    }

    public List<ListUser> getUsers() {
        return users;
    }

    public void setUsers(List<ListUser> users) {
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
