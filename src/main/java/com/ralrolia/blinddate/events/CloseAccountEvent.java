package com.ralrolia.blinddate.events;

/**
 * Posted when the account has been closed or paused; type 0 sends a logged-out user to login.
 */
public class CloseAccountEvent {

    private int eventType;

    public CloseAccountEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
