package com.ralrolia.blinddate.events;

/**
 * Asks the chat service to add a contact (type 5). Callers pass the other user's id first and
 * their own id second, so the request goes from the own user to the other one.
 */
public class ContactEvent {

    private int eventType;
    private String toUserId;
    private String fromUserId;
    private boolean isBC;

    public ContactEvent(int eventType, String toUserId, String fromUserId, boolean isBC) {
        this.eventType = eventType;
        this.toUserId = toUserId;
        this.fromUserId = fromUserId;
        this.isBC = isBC;
    }

    public int getEventType() {
        return eventType;
    }

    public String getToUserId() {
        return toUserId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public boolean isBC() {
        return isBC;
    }
}
