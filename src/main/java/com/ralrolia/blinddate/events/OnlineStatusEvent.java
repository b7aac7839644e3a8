package com.ralrolia.blinddate.events;

/**
 * Posted when a contact's online status may have changed; the type is ChatEvent.EVENT_UPDATE_ONLINE_STATUS.
 */
public class OnlineStatusEvent {

    private int eventType;

    public OnlineStatusEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
