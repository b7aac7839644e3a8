/*
 * Collects the second page of signup details and sends the registration request. initUI wires
 * click handling and then passes the fields to the host activity to refill earlier input. Back and
 * next both push the current field text and birth date to the activity before leaving or
 * validating. The next button checks the terms box and asks the activity to validate. doSignup
 * then posts the form together with the gender and age choices read from the activity, showing a
 * progress dialog until a callback reports success or an error.
 */
package com.ralrolia.blinddate.screens.fragments;

import act.TrackingReceiver;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.DialogCountryCodeSelectionAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.screens.BDSignupActivity;
import com.ralrolia.blinddate.screens.BDWebViewActivity;
import com.ralrolia.blinddate.utils.Utils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Second signup step. It collects name, email, password, birth date, location and country, then
 * registers using the choices kept on BDSignupActivity. The hosting activity must be a
 * BDSignupActivity, because the casts below assume it.
 */
public class BDSignupPage2Fragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Form fields; edit_text_country is a TextView set through the country picker dialog rather
     * than an editable field.
     */
    private EditText edit_text_firstname, edit_text_lastname, edit_text_email, edit_text_password, edit_text_dob, edit_text_loc;
    private TextView edit_text_country;
    /**
     * Holds the chosen birth date. It starts at the current moment, onDateSet replaces only its
     * year, month and day, and doSignup formats it as the date_of_birth sent to the server. The
     * same object is handed to the activity in saveValues and setSavedValues.
     */
    private Calendar calendar = Calendar.getInstance();
    private ImageView img_eye_lastname, img_eye_email, img_eye_dob;
    private CheckBox check_box_tnc;

    public BDSignupPage2Fragment() {
    }

    public static Fragment newInstance() {
        BDSignupPage2Fragment fragment = new BDSignupPage2Fragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup_page2, container, false);

        initUI(view);

        return view;
    }

    /**
     * Clicks on the back and next buttons, the birth date and country fields, the terms text and
     * the three info icons all route to onClick.
     */
    private void initUI(View view) {
        view.findViewById(R.id.button_back_layout).setOnClickListener(this);
        view.findViewById(R.id.button_next).setOnClickListener(this);
        view.findViewById(R.id.edit_text_dob).setOnClickListener(this);
        view.findViewById(R.id.text_tnc).setOnClickListener(this);

        img_eye_lastname = (ImageView) view.findViewById(R.id.img_eye_lastname);
        img_eye_lastname.setOnClickListener(this);
        img_eye_email = (ImageView) view.findViewById(R.id.img_eye_email);
        img_eye_email.setOnClickListener(this);
        img_eye_dob = (ImageView) view.findViewById(R.id.img_eye_dob);
        img_eye_dob.setOnClickListener(this);

        edit_text_firstname = (EditText) view.findViewById(R.id.edit_text_firstname);
        edit_text_lastname = (EditText) view.findViewById(R.id.edit_text_lastname);
        edit_text_email = (EditText) view.findViewById(R.id.edit_text_email);
        edit_text_password = (EditText) view.findViewById(R.id.edit_text_password);
        edit_text_dob = (EditText) view.findViewById(R.id.edit_text_dob);
        edit_text_loc = (EditText) view.findViewById(R.id.edit_text_loc);
        edit_text_country = (TextView) view.findViewById(R.id.edit_text_country);
        edit_text_country.setOnClickListener(this);
        check_box_tnc = (CheckBox) view.findViewById(R.id.check_box_tnc);

        // Runs after every lookup above, because the views and the calendar are passed to the
        // activity to restore earlier input.
        setSavedValues();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_tnc:
                Intent intent = new Intent(getActivity(), BDWebViewActivity.class);
                // Chooses the terms page address by the app's current language: English gets one
                // page and any other language the other. The page title comes from a string
                // resource.
                if (BDConstants.LANGUAGE.equalsIgnoreCase(BDConstants.LANGUAGE_ENGLISH)) {
                    intent.putExtra(BDConstants.INTENT_PARAM_URLS, "https://www.site.example/terms-for-app.php");
                } else {
                    intent.putExtra(BDConstants.INTENT_PARAM_URLS, "https://se.site.example/terms-for-app.php");
                }
                intent.putExtra(BDConstants.INTENT_PARAM_USER, getString(R.string.header_activity_tnc));
                startActivity(intent);
                break;
            case R.id.edit_text_dob:
                // Clears an earlier validation error before the picker opens; the picked date
                // arrives in onDateSet because this fragment is passed as the listener.
                edit_text_dob.setError(null);
                Utils.showDatePickerDialog(getActivity(), BDSignupPage2Fragment.this);
                break;
            case R.id.img_eye_dob:
                showToolTip(img_eye_dob);
                break;
            case R.id.img_eye_email:
                showToolTip(img_eye_email);
                break;
            case R.id.edit_text_country:
                showCountrySelectionDialog();
                break;
            case R.id.button_next:
                // Values are saved first, so they stay on the activity even when the terms check
                // or validation below stops the signup.
                saveValues();

                // The terms box is checked before field validation, so an unchecked box shows its
                // own alert and the fields are not validated at all.
                if (!check_box_tnc.isChecked()) {
                    ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.error_signup_invalid_3), 0, getString(R.string.button_ok), null, true, null);
                    return;
                }

                // On success the keyboard is hidden and the request sent. Any failed field only
                // produces the general invalid-input alert here.
                if (validateInputs()) {
                    Utils.hideKeyboard(getActivity(), v);
                    doSignup();
                } else {
                    ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.error_signup_invalid_2), 0, getString(R.string.button_ok), null, true, null);
                }
                break;
            case R.id.button_back_layout:
                // Saving before onBackPressed keeps the typed values on the activity after leaving
                // this page.
                saveValues();
                getActivity().onBackPressed();
                break;
            case R.id.img_eye_lastname:
                showToolTip(img_eye_lastname);
                break;
            default:
                break;
        }
    }

    private void showCountrySelectionDialog() {
        // Dialog height is two thirds of the stored device width, e.g. a width of 1080 gives 720.
        int dialogHeight = BDConstants.DEVICE_WIDTH * 2 / 3;

        DialogCountryCodeSelectionAdapter adapter = new DialogCountryCodeSelectionAdapter(getActivity());

        DialogPlus dialog = DialogPlus.newDialog(getActivity())
                .setContentBackgroundResource(R.drawable.dialog_selection_card_bg)
                .setOverlayBackgroundResource(0)
                .setAdapter(adapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        try {
                            // Only the first two rows map to codes: row 0 sets SE and row 1 sets
                            // US. Any other row leaves the text unchanged.
                            if (position == 0) //SE
                            {
                                edit_text_country.setText("SE");
                            } else if (position == 1) {
                                edit_text_country.setText("US");
                            }
                            // The dialog closes after any row click, whether or not a code was
                            // set.
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setExpanded(true, dialogHeight)
                .create();

        dialog.show();
    }

    /**
     * This method will display a tooltip
     */
    private void showToolTip(View view) {
        // Anchors the shared signup hint below the tapped icon. It closes on a touch inside or
        // outside and appears after a 200 ms delay. It is at most half the device width wide, e.g.
        // 540 for a width of 1080.
        Tooltip.make(getActivity(),
                new Tooltip.Builder(101)
                        .anchor(view, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, true)
                                .outsidePolicy(true, true), 0L)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .activateDelay(200L)
                        .showDelay(200L)
                        .text(this.getResources(), R.string.text_tooltip_signup)
                        .maxWidth(BDConstants.DEVICE_WIDTH / 2)
                        .withArrow(true)
                        .withOverlay(false)
                        .build()
        ).show();
    }

    /**
     * Validation itself is done by the activity; the password field is not among the views passed
     * to it.
     */
    private boolean validateInputs() {
        return ((BDSignupActivity) getActivity()).validateInputsForPage2(edit_text_firstname, edit_text_lastname, edit_text_email, edit_text_dob, edit_text_loc, edit_text_country);
    }

    /**
     * Passes the current field text and the birth date calendar to the activity; the password is
     * not among the saved values.
     */
    public void saveValues() {
        ((BDSignupActivity) getActivity()).saveValeuesForPage2(edit_text_firstname.getText().toString(), edit_text_lastname.getText().toString(), edit_text_email.getText().toString(), edit_text_dob.getText().toString(), edit_text_loc.getText().toString(), edit_text_country.getText().toString(), calendar);
    }

    public void setSavedValues() {
        ((BDSignupActivity) getActivity()).setValeuesForPage2(edit_text_firstname, edit_text_lastname, edit_text_email, edit_text_dob, edit_text_loc, edit_text_country, calendar);
    }

    /**
     * Builds the registration form from the fields and the activity's earlier choices, then sends
     * it asynchronously. The progress dialog stays up until one of the callbacks hides it.
     */
    private void doSignup() {
        BDSignupActivity activity = ((BDSignupActivity) getActivity());

        String name = edit_text_firstname.getText().toString();
        String lname = edit_text_lastname.getText().toString();
        String email = edit_text_email.getText().toString();
        String password = edit_text_password.getText().toString();
        // gender, pref_gender and the age range are read from fields set on the host activity by
        // earlier steps.
        String gender = activity.iAm;
        String pref_gender = activity.lookingFor;
        int pref_min_age = activity.prefMinAge;
        int pref_max_age = activity.prefMaxAge;
        // The birth date is sent as year-month-day whatever the field shows, e.g. a pick of 5
        // March 1990 sends 1990-03-05.
        String date_of_birth = DateFormat.format("yyyy-MM-dd", calendar).toString();
        String zipcode = edit_text_loc.getText().toString();
        String country = edit_text_country.getText().toString();
        // about_me is always sent empty from this page.
        String about_me = "";
        String app_lang = BDConstants.LANGUAGE;

        // A null client means no request can be made, so the method returns before any progress
        // dialog is shown.
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDSignupActivity.layout_network_error_container, false) == null) {
            return;
        }

        ((BDActivity) getActivity()).showProgressDialog(null, false, false, null);

        // The language constant goes both in the first argument and as app_lang.
        BDApiClient.getInstance((BDActivity) getActivity(), BDSignupActivity.layout_network_error_container, false).doSignup(BDConstants.LANGUAGE, name, lname, email, password, gender, pref_gender, pref_min_age, pref_max_age, date_of_birth, zipcode, country, about_me, app_lang)
                .enqueue(new Callback<AddToFavouritesResponse>() {
                    @Override
                    public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                        // Any exception while handling the reply, such as an error body that is
                        // not JSON or has no message, ends in the generic service error alert.
                        try {
                            ((BDActivity) getActivity()).hideProgressDialog();

                            // An unsuccessful reply with an error body is read as JSON. Its
                            // message is the base text, and each entry under
                            // errors.validation_errors is appended on a new line. For example,
                            // message Invalid with email: [taken] becomes Invalid followed by
                            // taken on the next line.
                            if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                String message = jObjError.getString("message");

                                if (jObjError.has("errors")) {
                                    if (jObjError.getJSONObject("errors").has("validation_errors")) {
                                        JSONObject validationObj = jObjError.getJSONObject("errors").getJSONObject("validation_errors");
                                        Iterator<String> iter = validationObj.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            JSONArray errorArray = validationObj.getJSONArray(key);
                                            for (int i = 0; i < errorArray.length(); i++) {
                                                message = message + "\n" + (errorArray.getString(i));
                                            }
                                        }
                                    }
                                }

                                ((BDActivity) getActivity()).showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                            } else if (response.body() != null && response.body().getStatus().equals("success")) {
                                // A success status logs a Register tracking event and shows the
                                // completion dialog, whose OK button finishes the activity.
                                TrackingReceiver.event(getActivity(), "Register");
                                AppCompatDialog alertDialog = ((BDActivity) getActivity()).showAlertDialog(getString(R.string.text_signup_complete_title), getString(R.string.text_signup_complete), 0, getString(R.string.button_ok), null, true, new BDActivity.CustomAlertDialogButtonsCallbackListener() {
                                    @Override
                                    public void onPositiveButtonClick(AppCompatDialog dialog) {
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void onNegativeButtonClick(AppCompatDialog dialog) {

                                    }
                                });

                                // Dismissing the dialog any other way also finishes the activity.
                                // The null check is there because the fragment may no longer be
                                // attached by then.
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (getActivity() != null)
                                            getActivity().finish();
                                    }
                                });

                            }

                        } catch (Exception e) {
                            ((BDActivity) getActivity()).showAlertDialog(null, getActivity().getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            e.printStackTrace();
                        }

                    }

                    // A network failure hides the progress dialog and shows the generic service
                    // error.
                    @Override
                    public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                        ((BDActivity) getActivity()).hideProgressDialog();
                        ((BDActivity) getActivity()).showAlertDialog(null, getActivity().getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    }
                });
    }

    /**
     * Calendar.set takes a zero-based month, so year 1990, monthOfYear 2 and day 5 is 5 March
     * 1990, shown as 5 Mar, 1990 in an English locale.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        String date = DateFormat.format("d MMM, yyyy", calendar).toString();
        edit_text_dob.setText(date);
    }
}
