package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.screens.BDCloseAccountActivity;

/**
 * First page of the close-account flow: the user chooses to pause the account or to delete it for
 * good. The choice is stored in BDCloseAccountActivity.isDelete, which the last page reads.
 */
public class BDCloseAccountPage1Fragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // define layout for this screen and bind java variable with views
        View rootView = inflater.inflate(R.layout.fragment_close_account_page1, container, false);
        rootView.findViewById(R.id.button_pause_account).setOnClickListener(this);
        rootView.findViewById(R.id.button_delete_account).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The choice is stored before goToNextPage, so the later pages see it.
        BDCloseAccountActivity.isDelete = view.getId() == R.id.button_delete_account;
        ((BDCloseAccountActivity) getActivity()).goToNextPage(1);
    }
}
