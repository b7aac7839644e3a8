/*
 * Event carrying a messages count as a plain int.
 */
package com.ralrolia.blinddate.events;

public class MessagesCountEvent {

    private int count;

    public MessagesCountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
