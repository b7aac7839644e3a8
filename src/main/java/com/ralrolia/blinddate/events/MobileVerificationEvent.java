package com.ralrolia.blinddate.events;

/**
 * Posted when the mobile number check ends; type 0 means the number is verified.
 */
public class MobileVerificationEvent {

    private int eventType;

    public MobileVerificationEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
