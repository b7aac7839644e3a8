package com.ralrolia.blinddate.adapters;

import android.content.Context;

import com.ralrolia.blinddate.R;

/**
 * The country choice of the sign-up screens. The callers map row 0 to "SE" and row 1 to "US", so
 * the order is fixed.
 */
public class DialogCountryCodeSelectionAdapter extends SupportDialogSelectionAdapter {

    public DialogCountryCodeSelectionAdapter(Context context) {
        super(context, new String[]{
                context.getString(R.string.component_country_sweden),
                context.getString(R.string.component_country_united_states)
        });
    }
}
