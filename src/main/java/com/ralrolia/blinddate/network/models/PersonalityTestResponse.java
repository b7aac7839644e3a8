package com.ralrolia.blinddate.network.models;

/**
 * Wraps a status string and the personality test with its questions.
 */
public class PersonalityTestResponse {
    private String status;
    private PersonalityTestData data;

    public String getStatus() {
        return status;
    }

    public PersonalityTestData getData() {
        return data;
    }
}
