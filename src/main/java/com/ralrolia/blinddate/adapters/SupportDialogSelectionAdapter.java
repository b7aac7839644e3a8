/*
 * Backs a single-choice list with a string array. getCount gives the number of rows, getItem
 * returns the string at a row, and getView shows that string in a row layout, reusing a recycled
 * row view when one is given.
 */
package com.ralrolia.blinddate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolia.blinddate.R;

/**
 * A single-choice dialog list showing plain strings, in the array's order.
 */
public class SupportDialogSelectionAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private String[] listItems;

    public SupportDialogSelectionAdapter(Context context, String[] listItems) {
        layoutInflater = LayoutInflater.from(context);
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Unlike the JSON adapter, a position outside the array throws
        // ArrayIndexOutOfBoundsException here instead of giving null.
        return listItems[position];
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
        ((TextView) view.findViewById(R.id.text)).setText(listItems[position]);
        return view;
    }
}
