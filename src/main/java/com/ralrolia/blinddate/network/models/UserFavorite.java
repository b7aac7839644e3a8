/*
 * Holds one favorite link as three string ids (user_id, favorite_user_id and the record's own
 * _id), with plain accessors and no checks. User.favorite carries one of these.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class UserFavorite implements Serializable
{
    private String user_id;
    private String favorite_user_id;
    private String _id;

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

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
