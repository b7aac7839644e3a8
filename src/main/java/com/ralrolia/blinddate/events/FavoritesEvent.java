package com.ralrolia.blinddate.events;

/**
 * Posted when a user was added to (true) or removed from (false) the favourites.
 */
public class FavoritesEvent {

    private String id;
    private boolean isFavorite;

    public FavoritesEvent(String id, boolean isFavorite) {
        this.id = id;
        this.isFavorite = isFavorite;
    }

    public String getId() {
        return id;
    }

    public boolean isFavorite() {
        return isFavorite;
    }
}
