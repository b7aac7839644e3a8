/*
 * Backs a single-choice list with a JSONArray. The list widget asks getCount for the number of
 * rows and then getView for each visible row. getView reuses a recycled row view when one is given
 * and sets its text to the item's "value" field, while getItem hands back the whole JSON object,
 * including its "id".
 */
package com.ralrolia.blinddate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolia.blinddate.R;

import org.json.JSONArray;

/**
 * A single-choice dialog list over JSON items with "id" and "value" fields; each row shows the
 * item's value, in the array's order.
 */
public class DialogSelectionAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private JSONArray listItems;

    public DialogSelectionAdapter(Context context, JSONArray listItems) {
        layoutInflater = LayoutInflater.from(context);
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems.length();
    }

    @Override
    public Object getItem(int position) {
        // opt gives null instead of throwing when the position is outside the array.
        return listItems.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so a click callback's id argument equals its
        // position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row already holds the inflated layout, so only its text is replaced.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_dialog_selection, parent, false);
        }
        ((TextView) view.findViewById(R.id.text)).setText(listItems.optJSONObject(position).optString("value"));
        return view;
    }
}
