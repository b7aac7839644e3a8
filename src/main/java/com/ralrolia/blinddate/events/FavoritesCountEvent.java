/*
 * Event carrying a favorites count as a plain int.
 */
package com.ralrolia.blinddate.events;

public class FavoritesCountEvent {

    private int count;

    public FavoritesCountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
