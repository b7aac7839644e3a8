/*
 * Carries a list of BlindDateData matches together with three flags about the profile photo and
 * the personality test, and its accessors store and return values as given. Because it is
 * Serializable, an instance goes through Java serialization only if the elements of the list are
 * serializable too.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;
import java.util.ArrayList;

public class BlindDateResponseData implements Serializable{
    /**
     * Null until set, and the getter returns the same ArrayList, so changes a caller makes to it
     * show up here.
     */
    private ArrayList<BlindDateData> matches;
    /**
     * All three flags default to false, so an instance whose flags were never set reads as no
     * photo, not approved and test not completed.
     */
    private boolean profile_photo_exists;
    private boolean profile_photo_approved;
    private boolean personality_test_completed;

    public ArrayList<BlindDateData> getMatches() {
        return matches;
    }

    public void setMatches(ArrayList<BlindDateData> matches) {
        this.matches = matches;
    }

    public boolean isProfile_photo_exists() {
        return profile_photo_exists;
    }

    public void setProfile_photo_exists(boolean profile_photo_exists) {
        this.profile_photo_exists = profile_photo_exists;
    }

    public boolean isProfile_photo_approved() {
        return profile_photo_approved;
    }

    public void setProfile_photo_approved(boolean profile_photo_approved) {
        this.profile_photo_approved = profile_photo_approved;
    }

    public boolean isPersonality_test_completed() {
        return personality_test_completed;
    }

    public void setPersonality_test_completed(boolean personality_test_completed) {
        this.personality_test_completed = personality_test_completed;
    }
}
