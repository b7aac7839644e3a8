/*
 * Wraps one private preferences file, "blinddate_prefs", with typed getters and setters. Every
 * write goes through apply, so the new value can be read in memory at once while the disk write
 * happens in the background. storeMyProfile writes the profile fields through putString, and
 * resetAll empties the whole file.
 */
package com.ralrolia.blinddate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.network.models.MyProfile;

/**
 * The app's stored preferences (BDConstants.sharedPrefUtils).
 */
public class SharedPrefUtils {

    private final SharedPreferences preferences;

    public SharedPrefUtils(Context context) {
        preferences = context.getSharedPreferences("blinddate_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // As SharedPreferences.Editor defines it, a null value removes the key, so a later
        // getString returns defValue.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Forgets everything stored, the login token included.
     */
    public void resetAll() {
        preferences.edit().clear().apply();
    }

    /**
     * Keeps my own short profile, under the same keys the e-mail log-in writes.
     */
    public void storeMyProfile(MyProfile myProfile) {
        // Each field is a separate apply call. A null field from myProfile removes that key rather
        // than storing null.
        putString(BDConstants.SHARED_PREF_KEY_MY_NAME, myProfile.getName());
        putString(BDConstants.SHARED_PREF_KEY_MY_SEXO, myProfile.getSexo());
        putString(BDConstants.SHARED_PREF_KEY_MY_PREFERENCE, myProfile.getPrefSexo());
        putString(BDConstants.SHARED_PREF_KEY_MY_PIC, myProfile.getImageUrl());
        putString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, myProfile.getCountryCode());
        putString(BDConstants.SHARED_PREF_KEY_MY_ID, myProfile.getId());
    }
}
