package com.ralrolia.blinddate.network.models;

/**
 * Wraps a status string and one page of favourites (mine or who favourited me).
 */
public class FavoritesResponse {
    private String status;
    private FavoritesData data;

    public String getStatus() {
        return status;
    }

    public FavoritesData getData() {
        return data;
    }
}
