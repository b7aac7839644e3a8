/*
 * Event carrying the id of a blocked user, set by the constructor or the setter.
 */
package com.ralrolia.blinddate.events;

public class BlockUserEvent {

    private String blockedUserId;

    public String getBlockedUserId() {
        return blockedUserId;
    }

    public void setBlockedUserId(String blockedUserId) {
        this.blockedUserId = blockedUserId;
    }

    public BlockUserEvent(String user_id){
        this.blockedUserId = user_id;
    }
}
