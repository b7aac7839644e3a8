/*
 * Holds three separate verification flags, for email, facebook and phone, with plain accessors and
 * no checks.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class Verification implements Serializable
{
    /**
     * Each flag is false until set, so a new instance reports nothing as verified, and a false
     * cannot be told apart from a flag that was never set.
     */
    private boolean email_verified;
    private boolean facebook_verified;
    private boolean phone_verified;

    public boolean isEmail_verified() {
        return email_verified;
    }

    public void setEmail_verified(boolean email_verified) {
        this.email_verified = email_verified;
    }

    public boolean isFacebook_verified() {
        return facebook_verified;
    }

    public void setFacebook_verified(boolean facebook_verified) {
        this.facebook_verified = facebook_verified;
    }

    public boolean isPhone_verified() {
        return phone_verified;
    }

    public void setPhone_verified(boolean phone_verified) {
        this.phone_verified = phone_verified;
    }
}
