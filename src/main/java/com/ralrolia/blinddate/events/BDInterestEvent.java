package com.ralrolia.blinddate.events;

import org.json.JSONObject;

/**
 * Carries a blind-date interest answer received from the chat server: {from, to, value}.
 */
public class BDInterestEvent {

    private String from;
    private boolean value;

    public BDInterestEvent(JSONObject data) {
        this.from = data.optString("from");
        this.value = data.optBoolean("value");
    }

    public String getFrom() {
        return from;
    }

    public boolean getValue() {
        return value;
    }
}
