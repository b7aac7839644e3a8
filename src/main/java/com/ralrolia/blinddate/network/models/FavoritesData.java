/*
 * Pairs a VisitorsSummary with a list of FavoriteUser entries.
 */
package com.ralrolia.blinddate.network.models;

import java.util.List;

public class FavoritesData {
    private VisitorsSummary summary;
    /**
     * Null until set, and the getter hands back the stored list itself, so changes made through it
     * affect this object.
     */
    private List<FavoriteUser> favorites;

    public VisitorsSummary getSummary() {
        return summary;
    }

    public void setSummary(VisitorsSummary summary) {
        this.summary = summary;
    }

    public List<FavoriteUser> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<FavoriteUser> favorites) {
        this.favorites = favorites;
    }
}
