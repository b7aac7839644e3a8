/*
 * Wraps a status string and a PersonalityTestAnswersResult, and toString nests the result's own
 * text.
 */
package com.ralrolia.blinddate.network.models;

import java.io.Serializable;

public class PersonalityTestAnswersResponse  implements Serializable {
    private String status;
    /**
     * Null until set. Because this class is Serializable, the nested result must serialize too,
     * which PersonalityTestAnswersResult allows by implementing Serializable.
     */
    private PersonalityTestAnswersResult result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public PersonalityTestAnswersResult getResult() {
        return result;
    }

    public void setResult(PersonalityTestAnswersResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "PersonalityTestAnswersResponse{" +
                "status='" + status + '\'' +
                ", result=" + result +
                '}';
    }
}
