package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

/**
 * One photo; image is the bare file name that the screens append to the usr-img/{size}/ path.
 */
public class Photo implements Serializable
{
    private String image;
    private boolean is_approved;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Named like the field rather than isX, like is_completed() in User.
     */
    public boolean is_approved() {
        return is_approved;
    }
}
