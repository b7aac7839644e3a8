package com.ralrolia.blinddate.events;

/**
 * Asks the main screen to open a fragment on its next resume; type 0 opens the blind-date matches.
 */
public class OpenFragmentEvent {

    private int eventType;

    public OpenFragmentEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
