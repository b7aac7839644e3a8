/*
 * Pairs a flirt message id with a FlirtIcon. Because it is Serializable, serializing an instance
 * also requires FlirtIcon to be serializable.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class MessageParams implements Serializable {
    private String flirt_message_id;
    /**
     * Null until set, and no check ties it to flirt_message_id.
     */
    private FlirtIcon icon;

    public String getFlirt_message_id() {
        return flirt_message_id;
    }

    public void setFlirt_message_id(String flirt_message_id) {
        this.flirt_message_id = flirt_message_id;
    }

    public FlirtIcon getIcon() {
        return icon;
    }

    public void setIcon(FlirtIcon icon) {
        this.icon = icon;
    }
}
