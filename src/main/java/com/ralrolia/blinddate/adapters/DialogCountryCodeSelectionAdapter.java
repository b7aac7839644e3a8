package com.ralrolia.blinddate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolia.blinddate.R;

/**
 * The country choice of the sign-up screens. The callers map row 0 to "SE" and row 1 to "US", so
 * the order is fixed.
 */
public class DialogCountryCodeSelectionAdapter extends BaseAdapter {
    private static final int[] COUNTRIES = {
            R.string.component_country_sweden,
            R.string.component_country_united_states
    };
    private LayoutInflater layoutInflater;

    public DialogCountryCodeSelectionAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return COUNTRIES.length;
    }

    @Override
    public Object getItem(int position) {
        return COUNTRIES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_dialog_selection, parent, false);
        }
        ((TextView) view.findViewById(R.id.text)).setText(COUNTRIES[position]);
        return view;
    }
}
