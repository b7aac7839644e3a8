/*
 * Event with no data; its type alone is the signal.
 */
package com.ralrolia.blinddate.events;

public class RefreshContactsListEvent {

    public RefreshContactsListEvent() {

    }
}
