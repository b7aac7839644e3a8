/*
 * Read-only holder for a flirt message's id, text and FlirtIcon; it has getters but no setters.
 */
package com.ralrolia.blinddate.network.models;

/**
 * One preset flirt message with its icon.
 */
public class Flirtmessage {
    private String _id;
    private String message;
    private FlirtIcon icon;

    /**
     * Named after the _id field, like get_id() in UserBaseModel.
     */
    public String get_id() {
        return _id;
    }

    public String getMessage() {
        return message;
    }

    public FlirtIcon getIcon() {
        return icon;
    }
}
