/*
 * Backs a multi-choice list dialog: listItems holds objects with "id" and "value", and selectArray
 * holds the chosen ids. Each row's check mark is derived from whether its id is in selectArray,
 * and tapping a row toggles both the mark and that id's membership. selectArray is edited in
 * place, so getSelectArray returns the current selection.
 */
package com.ralrolia.blinddate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.utils.BDMyProfileEditHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class DialogMultiSelectionAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private JSONArray listItems;
    private JSONArray selectArray;
    public DialogMultiSelectionAdapter(Context context, JSONArray listItems, JSONArray selectArray) {
        layoutInflater = LayoutInflater.from(context);
        this.listItems = listItems;
        this.selectArray=selectArray;
    }

    @Override
    public int getCount() {
        return this.listItems.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public JSONArray getSelectArray()
    {
        return selectArray;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) 	{
        final ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_dialog_multi_list, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ((CheckedTextView)holder.textView).setChecked(false);
        try {
            // A new listener per bind captures this position, so a recycled view acts on the row
            // it now shows.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckedTextView)holder.textView).isChecked()) {
                        ((CheckedTextView)holder.textView).setChecked(false);
                        try {
                            // The substring test on the serialized array is only a rough
                            // pre-check; removal happens only when getIndexFromArray finds an
                            // index, since the code treats -1 as absent.
                            if (selectArray.toString().contains(listItems.getJSONObject(position).optString("id")))
                            {
                                int del=BDMyProfileEditHelper.getIndexFromArray(listItems.getJSONObject(position).optString("id"),selectArray);
                                if (del != -1){
                                    selectArray.remove(del);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((CheckedTextView)holder.textView).setChecked(true);
                        try {
                            // The exact index lookup guards against adding an id twice.
                            if (BDMyProfileEditHelper.getIndexFromArray(listItems.getJSONObject(position).optString("id"), selectArray) == -1)
                            {
                                selectArray.put(listItems.getJSONObject(position).optString("id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // getString throws when "id" is missing, unlike optString in the click handler; the
            // catch then leaves the label unset for this row.
            if (BDMyProfileEditHelper.getIndexFromArray(listItems.getJSONObject(position).getString("id"), selectArray) != -1) {
                ((CheckedTextView)holder.textView).setChecked(true);

            } else {
                ((CheckedTextView)holder.textView).setChecked(false);
            }
            holder.textView.setText(listItems.getJSONObject(position).getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    static class ViewHolder {
        TextView textView;
    }

}
