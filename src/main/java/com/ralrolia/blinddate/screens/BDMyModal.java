package com.ralrolia.blinddate.screens;

import com.google.gson.JsonObject;

/**
 * My own profile as the start-up chain received it (data.user of GET users).
 */
public class BDMyModal {

    private static JsonObject instance;

    public static void setInstance(JsonObject user) {
        instance = user;
    }

    public static JsonObject getInstance() {
        return instance;
    }
}
