package com.ralrolia.blinddate.events;

/**
 * Posted when the server refuses an action because the plan's limit is reached; carries its message.
 */
public class UpgradeAccountEvent {

    private String message;

    public UpgradeAccountEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
