// Stand-in for the Facebook SDK's access token (sign-in service, not rebuilt): the current token is kept in
// preferences from sign-in until log-out.
package com.facebook;

import android.content.SharedPreferences;

public final class AccessToken {

    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The signed-in account's id: the stand-in's tokens read "fb.<account id>.<nonce>". */
    public String getUserId() {
        return token.split("\\.")[1];
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = FacebookSdk.preferences();
        String token = prefs == null ? null : prefs.getString("token", null);
        return token == null ? null : new AccessToken(token);
    }

    /** Keeps the given token as the current one, or forgets it when null. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences prefs = FacebookSdk.preferences();
        if (prefs != null) {
            prefs.edit().putString("token", accessToken == null ? null : accessToken.token).apply();
        }
    }

    @Override
    public String toString() {
        // The token itself is left out of logs.
        return "AccessToken";
    }
}
