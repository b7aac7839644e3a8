/*
 * Holds each field behind a plain getter and setter with no checks; VisitorsData carries a list of
 * these records next to a VisitorsSummary.
 */
package com.ralrolia.blinddate.network.models;

/**
 * One profile-view record; user carries the embedded ListUser profile, and created_at is kept as an
 * unparsed string.
 */
public class VisitorUser {

    private String user_id;
    private String viewed_user_id;
    private String created_at;
    /**
     * Typed as ListUser, so the embedded profile's photos come out through ListUser.getPhoto_album
     * as a fresh list, empty when none are present.
     */
    private ListUser user;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getViewed_user_id() {
        return viewed_user_id;
    }

    public void setViewed_user_id(String viewed_user_id) {
        this.viewed_user_id = viewed_user_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public ListUser getUser() {
        return user;
    }

    public void setUser(ListUser user) {
        this.user = user;
    }
}
