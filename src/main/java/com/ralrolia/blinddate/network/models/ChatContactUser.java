package com.ralrolia.blinddate.network.models;

/**
 * The other member of a chat contact: the base profile fields plus the time of their last
 * activity, which the chat service updates as presence events arrive.
 */
public class ChatContactUser extends UserBaseModel {
    private String last_activity_at;

    public String getLast_activity_at() {
        return last_activity_at;
    }

    public void setLast_activity_at(String last_activity_at) {
        this.last_activity_at = last_activity_at;
    }
}
