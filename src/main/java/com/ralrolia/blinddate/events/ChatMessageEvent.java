package com.ralrolia.blinddate.events;

/**
 * Posted when a chat message is sent or received; carries the id of the other member of the chat.
 */
public class ChatMessageEvent {

    private String mUserID;

    public String getUserId() {
        return mUserID;
    }

    public void setUserId(String userId) {
        this.mUserID = userId;
    }


    public ChatMessageEvent(String userId) {
        this.mUserID = userId;
    }
}
