/*
 * Links a user id to the id of a favorited user, with a start value kept as a string and a
 * ListUser holding that user's details.
 */
package com.ralrolia.blinddate.network.models;

public class FavoriteUser {
    private String user_id;
    private String favorite_user_id;
    /**
     * Plain text; nothing here parses it or checks its format.
     */
    private String start;
    /**
     * Null until set, and no check ties it to favorite_user_id.
     */
    private ListUser user;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFavorite_user_id() {
        return favorite_user_id;
    }

    public void setFavorite_user_id(String favorite_user_id) {
        this.favorite_user_id = favorite_user_id;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public ListUser getUser() {
        return user;
    }

    public void setUser(ListUser user) {
        this.user = user;
    }
}
