package com.ralrolia.blinddate.network.models;

/**
 * The short form of my own profile kept in the preferences: id, name, gender (sexo), preferred
 * gender (prefSexo), profile image and country code.
 */
public class MyProfile {
    private String id;
    private String name;
    private String sexo;
    private String prefSexo;
    private String imageUrl;
    private String countryCode;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSexo() {
        return sexo;
    }

    public String getPrefSexo() {
        return prefSexo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
