/*
 * Dialog form of the close-account confirmation, built on the same layout as the dialog in the
 * page-four fragment. OK logs the user out, finishes the host activity and posts
 * CloseAccountEvent. onDismiss does the same when the dialog closes any other way.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.events.CloseAccountEvent;
import com.ralrolia.blinddate.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class BDCloseAccountPage5Fragment extends DialogFragment{


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // define layout for this screen

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View rootView = inflater.inflate(R.layout.fragment_close_account_page5, container, false);
        // OK does not dismiss the dialog itself. If onDismiss runs afterwards, isFinishing() is
        // already true, so it skips a second logout.
        rootView.findViewById(R.id.text_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.doLogout(getActivity());
                getActivity().finish();
                EventBus.getDefault().post(new CloseAccountEvent(0));
            }
        });


        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getActivity() is null once the fragment is detached, and the activity is finishing when OK
        // already logged out, so logout is skipped in those cases.
        if(getActivity() != null && !getActivity().isFinishing()){
            Utils.doLogout(getActivity());
            getActivity().finish();
            EventBus.getDefault().post(new CloseAccountEvent(0));
        }
    }
}
