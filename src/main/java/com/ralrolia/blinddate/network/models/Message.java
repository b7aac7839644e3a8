package com.ralrolia.blinddate.network.models;

/**
 * A chat message as the chat host and the socket send it: MessageBase plus the flirt parameters
 * and the creation time.
 */
public class Message extends MessageBase {
    private MessageParams params;
    private String created_at;

    public MessageParams getParams() {
        return params;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
