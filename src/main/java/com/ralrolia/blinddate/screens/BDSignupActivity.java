/*
 * Runs a two-page signup flow, showing each page as a fragment in signup_fragment_container while
 * this activity keeps the values entered on both pages. Each page fragment pushes its input here
 * through the save methods and reads it back into its widgets through the set methods, so values
 * survive moving between pages. The validate methods check those values. The back key saves the
 * current page before leaving it.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.screens.fragments.BDSignupPage1Fragment;
import com.ralrolia.blinddate.screens.fragments.BDSignupPage2Fragment;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;

import java.util.Calendar;

public class BDSignupActivity extends BDActivity implements View.OnClickListener {

    /**
     * Holds the date of birth chosen on page 2. Values are copied in and out as milliseconds, so
     * this instance is never the same object as a fragment's Calendar.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Codes read by setValeuesForPage1: "M" or "F" for iAm, and "M", "F" or "B" for lookingFor. An
     * empty string means nothing is picked, which validateInputsForPage1 rejects.
     */
    public String iAm = "";
    public String lookingFor = "";
    public int prefMinAge;
    public int prefMaxAge;

    private String firstname = "";
    private String lastname = "";
    private String email = "";
    private String dob = "";
    private String location = "";
    private String country = "SE";

    /**
     * Static, so it refers to the container found by whichever signup activity last ran onCreate;
     * cleared when that activity is destroyed.
     */
    public static LinearLayout layout_network_error_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Utils.sendGoogleTracking(this, "Signup Screen");
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        findViewById(R.id.button_back).setOnClickListener(this);
        // Page 1 goes through addFragment, so it is itself on the back stack; onBackPressed
        // therefore finishes the activity on page 1 instead of popping it.
        addFragment(getSupportFragmentManager(), BDSignupPage1Fragment.newInstance());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layout_network_error_container == findViewById(R.id.layout_network_error_container)) {
            layout_network_error_container = null;
        }
    }

    /**
     * Replaces whatever the container shows and pushes the change onto the back stack, so
     * super.onBackPressed returns to the previous page. commitAllowingStateLoss lets the commit
     * run even after state was saved, but such a change is not kept if the activity is restored.
     */
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.replace(R.id.signup_fragment_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    public void saveValeuesForPage1(String iAm, String lookingFor, int prefMinAge, int prefMaxAge) {

        this.iAm = iAm;
        this.lookingFor = lookingFor;
        this.prefMinAge = prefMinAge;
        this.prefMaxAge = prefMaxAge;
    }

    /**
     * The iAm pair is always set both ways. The lookingFor pair only checks the matching boxes and
     * clears both only for an empty or unknown code; for example "B" checks both boxes.
     */
    public void setValeuesForPage1(CheckBox i_am_cb_1, CheckBox i_am_cb_2,
                                   CheckBox button_male_2, CheckBox button_female_2) {
        if (iAm.equalsIgnoreCase("M")) {
            i_am_cb_1.setChecked(true);
            i_am_cb_2.setChecked(false);
        } else if (iAm.equalsIgnoreCase("F")) {
            i_am_cb_1.setChecked(false);
            i_am_cb_2.setChecked(true);
        } else {
            i_am_cb_1.setChecked(false);
            i_am_cb_2.setChecked(false);
        }
        if (lookingFor.equalsIgnoreCase("M")) {
            button_male_2.setChecked(true);
        } else if (lookingFor.equalsIgnoreCase("F")) {
            button_female_2.setChecked(true);
        } else if (lookingFor.equalsIgnoreCase("B")) {
            button_male_2.setChecked(true);
            button_female_2.setChecked(true);
        } else {
            button_male_2.setChecked(false);
            button_female_2.setChecked(false);
        }
    }

    /**
     * Passes only when both codes are non-empty; the age range is not checked here.
     */
    public boolean validateInputsForPage1() {
        if ((iAm != null && iAm.length() > 0) && (lookingFor != null && lookingFor.length() > 0))
            return true;
        else
            return false;
    }

    /**
     * Page 1 saves and finishes the activity, because popping page 1 would leave an empty
     * container. Page 2 saves and pops back to page 1, which can then refill itself from the saved
     * values. Every path slides the screen down.
     */
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.signup_fragment_container);
        if (frag instanceof BDSignupPage1Fragment) {
            ((BDSignupPage1Fragment) frag).saveValues();
            finish();
            overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
        } else if (frag instanceof BDSignupPage2Fragment) {
            ((BDSignupPage2Fragment) frag).saveValues();
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
        }
    }

    /*----signing up -page 2 ------*/

    public void saveValeuesForPage2(String firstname, String lastname, String email, String dob, String location, String country, Calendar calendar) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.dob = dob;
        this.location = location;
        this.country = country;
        this.calendar.setTimeInMillis(calendar.getTimeInMillis());
    }

    public void setValeuesForPage2(EditText first_name_1, EditText last_name_1, EditText email_1, EditText dob_1, EditText location_1, TextView country_1, Calendar calendar) {

        first_name_1.setText(firstname);
        last_name_1.setText(lastname);
        email_1.setText(email);
        dob_1.setText(dob);
        location_1.setText(location);
        country_1.setText(country);
        calendar.setTimeInMillis(this.calendar.getTimeInMillis());
    }

    /**
     * Checks fields in order: both names, then the email, then date of birth, location and
     * country. It stops at the first failure, so fields after it are not checked on that call.
     */
    public boolean validateInputsForPage2(EditText first_name_1, EditText last_name_1, EditText email, EditText dob, EditText location, TextView country) {
        if (ValidationUtils.blankValidation(first_name_1)
                && ValidationUtils.blankValidation(last_name_1)) {
            if (ValidationUtils.emailValidation(email))
                if (ValidationUtils.blankValidation(dob)
                        && ValidationUtils.blankValidation(location)
                        && ValidationUtils.blankValidation(country))
                    return true;
                else
                    return false;
            else
                return false;
        } else
            return false;

    }
}
