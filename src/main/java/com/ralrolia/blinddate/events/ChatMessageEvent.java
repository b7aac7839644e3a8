package com.ralrolia.blinddate.events;

/**
 * Despite the accessor names, the stored value is the sender's user id.
 */
public class ChatMessageEvent {

    private String mUserID;

    public String getMessageId() {
        return mUserID;
    }

    public void setMessageId(String message) {
        this.mUserID = message;
    }


    public ChatMessageEvent(String message) {
        this.mUserID = message;
    }
}
