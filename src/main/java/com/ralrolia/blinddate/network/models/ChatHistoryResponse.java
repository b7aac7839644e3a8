package com.ralrolia.blinddate.network.models;

import java.util.ArrayList;

/**
 * One page of chat history, newest first, with the counters of the conversation. The chat host
 * sends no status field.
 */
public class ChatHistoryResponse {
    private ChatHistorySummary summary;
    private ArrayList<Message> messages;

    public ChatHistorySummary getSummary() {
        return summary;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
