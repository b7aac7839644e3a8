package com.ralrolia.blinddate.events;

/**
 * Posted when the blind-date hours start (true) or end (false).
 */
public class BDHoursEvent {

    private boolean isBDHours;

    public BDHoursEvent(boolean isBDHours) {
        this.isBDHours = isBDHours;
    }

    public boolean isBDHours() {
        return isBDHours;
    }
}
