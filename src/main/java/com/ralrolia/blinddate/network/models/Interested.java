package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

/**
 * The answer to "do you like me"; status is true for yes.
 */
public class Interested implements Serializable
{
    private boolean status;

    public boolean getStatus() {
        return status;
    }
}
