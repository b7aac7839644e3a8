/*
 * Event carrying a visitors count as a plain int.
 */
package com.ralrolia.blinddate.events;

public class VisitorsEvent {

    private int count;

    public VisitorsEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
