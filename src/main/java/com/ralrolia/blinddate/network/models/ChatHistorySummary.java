/*
 * Holds a user id, a friend id and four message counters for that pair, with plain accessors. It
 * stores only strings and ints, so every field survives Java serialization.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class ChatHistorySummary implements Serializable {
    private String user_id;
    private String friend_id;
    /**
     * The counters default to 0, and nothing here keeps an unread count at or below its matching
     * total.
     */
    private int fromCount;
    private int fromUnreadCount;
    private int toCount;
    private int toUnreadCount;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFriend_id() {
        return friend_id;
    }

    public void setFriend_id(String friend_id) {
        this.friend_id = friend_id;
    }

    public int getFromCount() {
        return fromCount;
    }

    public void setFromCount(int fromCount) {
        this.fromCount = fromCount;
    }

    public int getFromUnreadCount() {
        return fromUnreadCount;
    }

    public void setFromUnreadCount(int fromUnreadCount) {
        this.fromUnreadCount = fromUnreadCount;
    }

    public int getToCount() {
        return toCount;
    }

    public void setToCount(int toCount) {
        this.toCount = toCount;
    }

    public int getToUnreadCount() {
        return toUnreadCount;
    }

    public void setToUnreadCount(int toUnreadCount) {
        this.toUnreadCount = toUnreadCount;
    }

    @Override
    public String toString() {
        return "ChatContact{" +
                ", fromCount=" + fromCount +
                ", fromUnreadCount=" + fromUnreadCount +
                ", toCount=" + toCount +
                ", toUnreadCount=" + toUnreadCount +
                '}';
    }
}
