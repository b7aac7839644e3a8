/*
 * Describes one chat contact: ids for the contact, the user and the friend, a contact time kept as
 * an unparsed string, a nested ChatContactUser for the friend, and six message counters. Getters
 * and setters store values as given, with no checks that tie friend_id to friend or the counters
 * to one another. toString prints every field and nests the friend's own text.
 */
package com.ralrolia.blinddate.network.models;

public class ChatContact {
    /**
     * Held as text; nothing in this class parses it or checks its format.
     */
    private String contact_time;
    private String contact_id;
    /**
     * Null until set, and the class does not check that it matches friend_id.
     */
    private ChatContactUser friend;
    private String user_id;
    private String friend_id;
    /**
     * The six counters are ints that default to 0, so a value that was never set cannot be told
     * from a real zero. Nothing keeps an unread count at or below its total.
     */
    private int fromCount;
    private int fromUnreadCount;
    private int toCount;
    private int toUnreadCount;
    private int toOverallCount;
    private int fromOverallCount;

    public String getContact_time() {
        return contact_time;
    }

    public void setContact_time(String contact_time) {
        this.contact_time = contact_time;
    }

    public String getContact_id() {
        return contact_id;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public ChatContactUser getFriend() {
        return friend;
    }

    public void setFriend(ChatContactUser friend) {
        this.friend = friend;
    }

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

    public int getToOverallCount() {
        return toOverallCount;
    }

    public void setToOverallCount(int toOverallCount) {
        this.toOverallCount = toOverallCount;
    }

    public int getFromOverallCount() {
        return fromOverallCount;
    }

    public void setFromOverallCount(int fromOverallCount) {
        this.fromOverallCount = fromOverallCount;
    }

    @Override
    public String toString() {
        return "ChatContact{" +
                "contact_time='" + contact_time + '\'' +
                ", contact_id='" + contact_id + '\'' +
                ", friend=" + friend +
                ", user_id='" + user_id + '\'' +
                ", friend_id='" + friend_id + '\'' +
                ", fromCount=" + fromCount +
                ", fromUnreadCount=" + fromUnreadCount +
                ", toCount=" + toCount +
                ", toUnreadCount=" + toUnreadCount +
                ", toOverallCount=" + toOverallCount +
                ", fromOverallCount=" + fromOverallCount +
                '}';
    }
}
