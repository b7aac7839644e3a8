/*
 * Shows the account-closing reasons as single-choice rows and saves the pick in the static
 * reasonId and reason fields of BDCloseAccountActivity, where later pages can read them. initUI
 * binds the views, sends taps on seven rows to this fragment's onClick, and collects the same
 * seven rows in textViewList. It then reselects the row whose id matches the stored reasonId, so a
 * rebuilt page shows the earlier choice. A tap marks its row, saves the row's id and text, and
 * asks the activity to advance with goToNextPage(2).
 */
package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.screens.BDCloseAccountActivity;

import java.util.ArrayList;
import java.util.List;

public class BDCloseAccountPage2Fragment extends Fragment implements View.OnClickListener{

    private TextView text_found_someone;
    private TextView text_met_someone_elsewhere;
    private TextView text_problem_with_imposter;
    private TextView text_not_enough_matches;
    private TextView text_why_you_want;
    private TextView text_expensive;
    private TextView text_become_intense;
    private TextView text_other;
    /**
     * The seven selectable rows. Both unCheckedRest overloads loop only over this list, so a row
     * that is not in it is never ticked or cleared.
     */
    private List<TextView> textViewList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // define layout for this screen and bind java variable with views
        View rootView = inflater.inflate(R.layout.fragment_close_account_page2, container, false);
        initUI(rootView);
        return rootView;
    }

    private void initUI(View rootView) {
        text_found_someone = (TextView) rootView.findViewById(R.id.text_found_someone);
        text_met_someone_elsewhere = (TextView) rootView.findViewById(R.id.text_met_someone_elsewhere);
        text_problem_with_imposter = (TextView) rootView.findViewById(R.id.text_problem_with_imposter);
        text_not_enough_matches = (TextView) rootView.findViewById(R.id.text_not_enough_matches);
        text_why_you_want = (TextView) rootView.findViewById(R.id.text_why_you_want);
        text_expensive = (TextView) rootView.findViewById(R.id.text_expensive);
        text_become_intense = (TextView) rootView.findViewById(R.id.text_become_intense);
        text_other = (TextView) rootView.findViewById(R.id.text_other);

        setClicksOnTextViews();

        textViewList = new ArrayList<TextView>();
        textViewList.add(text_found_someone);
        textViewList.add(text_met_someone_elsewhere);
        textViewList.add(text_problem_with_imposter);
        textViewList.add(text_not_enough_matches);
        textViewList.add(text_expensive);
        textViewList.add(text_become_intense);
        textViewList.add(text_other);

        // Restores the saved choice, so the list must already be filled at this point. If reasonId
        // matches no row, every row is cleared and reason keeps its previous value.
        unCheckedRest(BDCloseAccountActivity.reasonId);
    }

    @Override
    public void onClick(View view) {
        // The selection is updated and saved before navigating, so the next page already sees the
        // new reason.
        unCheckedRest((TextView)view);
        ((BDCloseAccountActivity)getActivity()).goToNextPage(2);
    }

    /**
     * Matches the tapped view by object identity, and that row's text becomes the stored reason.
     * For example, tapping the expensive row stores its label and clears the tick on the other six
     * rows.
     */
    private void unCheckedRest(TextView selectedView){

        BDCloseAccountActivity.reasonId = selectedView.getId();

        for(TextView tv: textViewList){
            if(tv == selectedView){
                BDCloseAccountActivity.reason = tv.getText().toString();
                setSelected(tv,true);
            }else{
                setSelected(tv,false);
            }
        }

    }



    /**
     * Works like the view overload but matches by view id, for when only the saved reasonId is
     * known. reasonId is written even when no row has that id.
     */
    private void unCheckedRest(int id){
        BDCloseAccountActivity.reasonId = id;
        for(TextView tv: textViewList){
            if(tv.getId() == id){
                BDCloseAccountActivity.reason = tv.getText().toString();
                setSelected(tv,true);
            }else{
                setSelected(tv,false);
            }
        }
    }

    private void setClicksOnTextViews(){
        text_found_someone.setOnClickListener(this);
        text_met_someone_elsewhere.setOnClickListener(this);
        text_problem_with_imposter.setOnClickListener(this);
        text_not_enough_matches.setOnClickListener(this);
        text_expensive.setOnClickListener(this);
        text_become_intense.setOnClickListener(this);
        text_other.setOnClickListener(this);
    }


    /**
     * Keeps the selected state and a right-hand tick icon in step; passing 0 for every drawable
     * removes the tick.
     */
    private void setSelected(TextView textView,boolean isSelected){
        if(isSelected) {
            textView.setSelected(isSelected);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close_account_tick, 0);
        }else{
            textView.setSelected(isSelected);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

}
