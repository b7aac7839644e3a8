/*
 * Feeds a view pager with one search card fragment per ListUser. The list can be appended to with
 * addAll or emptied with clear, and each change calls notifyDataSetChanged. Fragments are built on
 * demand from the list entry at the requested index.
 */
package com.ralrolia.blinddate.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.models.ListUser;
import com.ralrolia.blinddate.screens.fragments.BDSearchCardFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends FragmentStatePagerAdapter {
    private ArrayList<ListUser> userList;
    private BDActivity context;

    public SearchAdapter(BDActivity context, ArrayList<ListUser> userList
    ) {
        // The pager fragments are managed by the activity's support fragment manager.
        super(context.getSupportFragmentManager());
        this.context = context;
        this.userList = userList;
    }

    @Override
    public Fragment getItem(int i) {
        // If building the card throws, for example on an index outside the list, the error is
        // printed and null is returned.
        Fragment fragment = null;
        try {
            fragment = new BDSearchCardFragment(userList.get(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    public void addAll(List<ListUser> result) {
        try {
            // Appends to the list received in the constructor until clear runs, so before that
            // point the caller's list grows too.
            userList.addAll(result);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            // Replaces the list with a new empty one instead of emptying the shared list, so the
            // caller's original list keeps its entries.
            userList = new ArrayList<>();
            userList.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
