/*
 * Chat event for the EventBus that pairs an integer event type with an optional message or user
 * id. Which extra is filled depends on the constructor used, and the other one stays null.
 * Receivers therefore read the field that matches the type.
 */
package com.ralrolia.blinddate.events;

import com.ralrolia.blinddate.network.models.MessageBase;

public class ChatEvent {
    /**
     * Event type codes; the messaging service posts REMOVE_TYPING, MESSAGE_RECEIVED and
     * CLEAR_UNREAD in ChatEvents, and it wraps UPDATE_ONLINE_STATUS in an OnlineStatusEvent.
     */
    public static final int EVENT_MESSAGE_SENT = 0;
    public static final int EVENT_MESSAGE_RECEIVED = 1;
    public static final int EVENT_ADD_TYPING = 2;
    public static final int EVENT_REMOVE_TYPING = 3;
    public static final int EVENT_CLEAR_UNREAD = 4;
    public static final int EVENT_ADD_CONTACT = 5;
    public static final int EVENT_UPDATE_ONLINE_STATUS = 6;
    public static final int EVENT_UPDATE_OFFLINE_STATUS = 7;
    private int eventType;
    private MessageBase message;
    private String mUserId;

    public ChatEvent(int eventType) {
        this.eventType = eventType;
    }

    public ChatEvent(int eventType, String userId) {
        this.eventType = eventType;
        this.mUserId = userId;
    }

    public ChatEvent(int eventType, MessageBase message) {
        this.eventType = eventType;
        this.message = message;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public MessageBase getMessage() {
        return message;
    }

    public void setMessage(MessageBase message) {
        this.message = message;
    }

    public String getmUserId() {
        return mUserId;
    }

    public void setmUserId(String mUserId) {
        this.mUserId = mUserId;
    }
}
