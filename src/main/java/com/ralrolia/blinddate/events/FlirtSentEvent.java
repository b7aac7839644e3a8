/*
 * Event for a sent flirt. It carries a closeScreen flag that stays false unless the one-argument
 * constructor or the setter sets it.
 */
package com.ralrolia.blinddate.events;

public class FlirtSentEvent {

    boolean closeScreen = false;

    public FlirtSentEvent() {

    }

    public FlirtSentEvent(boolean closeScreen) {
        this.closeScreen = closeScreen;
    }

    public boolean isCloseScreen() {
        return closeScreen;
    }

    public void setCloseScreen(boolean closeScreen) {
        this.closeScreen = closeScreen;
    }
}
