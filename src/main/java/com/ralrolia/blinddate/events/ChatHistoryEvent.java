/*
 * Event wrapping a chat history as a raw JSON object that receivers parse themselves.
 */
package com.ralrolia.blinddate.events;

import org.json.JSONObject;

public class ChatHistoryEvent {

    private JSONObject chatHistory;

    public ChatHistoryEvent(JSONObject chatHistory) {
        this.chatHistory = chatHistory;
    }

    public JSONObject getChatHistory() {
        return chatHistory;
    }

    public void setChatHistory(JSONObject chatHistory) {
        this.chatHistory = chatHistory;
    }
}
