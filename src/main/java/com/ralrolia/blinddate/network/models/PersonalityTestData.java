/*
 * Holds one personality test: an id, a completion flag, its questions, a result and two
 * profile-photo flags, all with plain accessors.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;
import java.util.List;

public class PersonalityTestData implements Serializable {
    private String id;
    /**
     * Defaults to false. Nothing here ties it to result being set, so a completed test can still
     * have a null result and an incomplete one a non-null result.
     */
    private boolean is_completed;
    /**
     * Null until set. Serializing the object also requires PersonalityTestQuestion to be
     * serializable.
     */
    private List<PersonalityTestQuestion> questions;
    private PersonalityTestAnswersResult result;
    private boolean profile_photo_exists;
    private boolean profile_photo_approved;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Named is_completed after the field, rather than isIs_completed.
     */
    public boolean is_completed() {
        return is_completed;
    }

    public void setIs_completed(boolean is_completed) {
        this.is_completed = is_completed;
    }

    public List<PersonalityTestQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<PersonalityTestQuestion> questions) {
        this.questions = questions;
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

    public PersonalityTestAnswersResult getResult() {
        return result;
    }

    public void setResult(PersonalityTestAnswersResult result) {
        this.result = result;
    }
}
