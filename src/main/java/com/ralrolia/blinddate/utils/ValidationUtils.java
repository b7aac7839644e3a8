/*
 * Checks Android text fields and returns whether each is valid, showing an error message on a
 * failing field and clearing it when a check passes.
 */
package com.ralrolia.blinddate.utils;

import android.util.Patterns;
import android.widget.TextView;

import com.ralrolia.blinddate.R;

/**
 * Checks of the form fields; a field that fails shows why on itself.
 */
public class ValidationUtils {

    public static boolean blankValidation(TextView field) {
        if (field.getText().toString().trim().length() == 0) {
            field.setError(field.getContext().getString(R.string.error_field_required));
            return false;
        }
        field.setError(null);
        return true;
    }

    public static boolean emailValidation(TextView field) {
        // A non-blank value has its error cleared here, so a passing email needs no clearing of
        // its own.
        if (!blankValidation(field)) {
            return false;
        }
        // Untrimmed text is matched, so surrounding spaces can fail this check.
        if (!Patterns.EMAIL_ADDRESS.matcher(field.getText().toString()).matches()) {
            field.setError(field.getContext().getString(R.string.error_invalid_email));
            return false;
        }
        return true;
    }

    public static boolean minLengthValidation(TextView field, int minLength, String message) {
        // Counts trimmed length: "  abc  " with minLength 6 gives 3 and fails.
        if (field.getText().toString().trim().length() < minLength) {
            field.setError(message);
            return false;
        }
        field.setError(null);
        return true;
    }
}
