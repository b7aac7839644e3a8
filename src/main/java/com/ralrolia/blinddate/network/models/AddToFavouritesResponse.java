package com.ralrolia.blinddate.network.models;

/**
 * Status and message of an action reply; many endpoints answer with this shape.
 */
public class AddToFavouritesResponse {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
