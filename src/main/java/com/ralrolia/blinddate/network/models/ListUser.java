/*
 * Adds a favorite flag and a photo album to UserBaseModel, keeping the album as a map that
 * getPhoto_album hands out as a fresh list of the map's values.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListUser extends UserBaseModel implements Serializable
{
    protected boolean favorite;
    private Map<String, Photo> photo_album;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public ListUser()
    {

    }

    /**
     * Builds a new ArrayList on each call, so changes to it never reach photo_album. A null or
     * empty map gives an empty list, never null, and the order follows the map's iteration.
     */
    public  List<Photo> getPhoto_album() {
        if(photo_album != null && photo_album.values() != null && photo_album.values().size() > 0)
        {
            return new ArrayList<Photo>(photo_album.values());
        } else {
            return new ArrayList<>();
        }
    }

    public void setPhoto_album(Map<String, Photo> photo_album) {
        this.photo_album = photo_album;

    }
}
