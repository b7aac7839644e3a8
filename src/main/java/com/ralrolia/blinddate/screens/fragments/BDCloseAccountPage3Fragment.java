package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.screens.BDCloseAccountActivity;

/**
 * Third page of the close-account flow: a rating and a written review, kept in
 * BDCloseAccountActivity.rating and review for the last page, which sends them.
 */
public class BDCloseAccountPage3Fragment extends Fragment {

    private RatingBar rating_bar;
    private EditText edit_text_review;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // define layout for this screen and bind java variable with views
        View rootView = inflater.inflate(R.layout.fragment_close_account_page3, container, false);
        rating_bar = (RatingBar) rootView.findViewById(R.id.rating_bar);
        edit_text_review = (EditText) rootView.findViewById(R.id.edit_text_review);

        // Refills both inputs after the view is recreated; the listeners keep the static copies in
        // step with every change.
        rating_bar.setRating(BDCloseAccountActivity.rating);
        if (BDCloseAccountActivity.review != null) {
            edit_text_review.setText(BDCloseAccountActivity.review);
        }
        rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                BDCloseAccountActivity.rating = rating;
            }
        });
        edit_text_review.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                BDCloseAccountActivity.review = s.toString();
            }
        });

        rootView.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BDCloseAccountActivity) getActivity()).goToNextPage(3);
            }
        });
        return rootView;
    }
}
