/*
 * Collects a support message with a subject picked from a fixed list and, when no e-mail is stored
 * for the user, a typed e-mail address, then posts it with the stored name and phone to the
 * backend. initUI binds the views and decides once whether the e-mail input is shown. onClick
 * validates in a fixed order (e-mail, subject, message) and only then calls sendSupportFeedback.
 * The subject TextView doubles as the placeholder: it holds the hint string until a dialog choice
 * replaces it, and it is reset to the hint after a successful send. emailAddress is shared by the
 * visibility decision, the validation and the request.
 */
package com.ralrolia.blinddate.screens;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.SupportDialogSelectionAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDSupportActivity extends BDActivity implements View.OnClickListener {

    private Button button_submit;
    private EditText edit_text_email;
    private EditText edit_text_message;
    private LinearLayout layout_network_error_container;
    private TextView text_email;
    private TextView text_subject;
    /**
     * E-mail read from shared preferences in initUI. Empty means the user must type one, and
     * sendSupportFeedback sends the typed value instead.
     */
    private String emailAddress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Utils.sendGoogleTracking(this, "BD-Support Screen");
        initUI();
    }

    private void initUI() {
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        ((TextView) findViewById(R.id.text_header)).setText(getString(R.string.header_activity_support));
        text_subject = (TextView) findViewById(R.id.text_subject);
        text_email = (TextView) findViewById(R.id.text_email);
        edit_text_message = (EditText) findViewById(R.id.edit_text_message);
        edit_text_email = (EditText) findViewById(R.id.edit_text_email);

        button_submit = (Button) findViewById(R.id.button_submit);

        findViewById(R.id.button_back).setOnClickListener(this);
        button_submit.setOnClickListener(this);
        text_subject.setOnClickListener(this);

        // The empty default makes a missing key behave the same as having no stored e-mail.
        emailAddress = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_EMAIL, "");

        // The e-mail field is only shown when no e-mail is stored for the user
        if (emailAddress.isEmpty()) {
            text_email.setVisibility(View.VISIBLE);
            edit_text_email.setVisibility(View.VISIBLE);
        } else {
            text_email.setVisibility(View.GONE);
            edit_text_email.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_submit:
                // The typed e-mail is checked only when none is stored. A failed check ends the
                // submit with nothing sent.
                if (emailAddress.isEmpty() && !ValidationUtils.emailValidation(edit_text_email)) {
                    break;
                } else if (text_subject.getText().toString().equalsIgnoreCase(getString(R.string.text_support_subject_hint))) {
                    Toast.makeText(BDSupportActivity.this, getString(R.string.text_blank_subject), Toast.LENGTH_SHORT).show();
                    break;
                } else if (ValidationUtils.blankValidation(edit_text_message)) {
                    sendSupportFeedback();
                }
                break;
            case R.id.text_subject:
                showSelectionDialog(BDSupportActivity.this, getResources().getStringArray(R.array.support_subject_array));
                break;
            case R.id.button_back:
                onBackPressed();
                break;
        }
    }

    private void showSelectionDialog(final BDActivity activity, final String[] array) {
        // Uses integer math on the device width, so a width of 1080 gives an expanded dialog
        // height of 720.
        int dialogHeight = (BDConstants.DEVICE_WIDTH * 2) / 3;
        SupportDialogSelectionAdapter adapter = new SupportDialogSelectionAdapter(activity, array);
        final DialogPlus dialog = DialogPlus.newDialog(activity)
                .setContentBackgroundResource(R.drawable.dialog_selection_card_bg)
                .setOverlayBackgroundResource(Color.TRANSPARENT)
                .setAdapter(adapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        // The position indexes the same array that was given to the adapter, so
                        // the tapped row's text becomes the subject.
                        text_subject.setText(array[position]);
                        dialog.dismiss();
                    }
                })
                .setExpanded(true, dialogHeight)
                .create();
        dialog.show();
    }

    public void sendSupportFeedback() {
        // When getInstance returns null, nothing is sent and no progress dialog appears. The
        // instance is fetched again below to build the call.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);
            String description = edit_text_message.getText().toString();
            String subject = text_subject.getText().toString();
            // Without a stored address the typed one is sent; the field stays empty, so each submit
            // checks and sends what is typed then.
            String email = emailAddress.isEmpty() ? edit_text_email.getText().toString() : emailAddress;
            String name = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_NAME, "");
            String phone = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_PHONE, "");
            // Sends BDConstants.LANGUAGE (passed twice) and the platform value together with the
            // form text and the stored name and phone, which default to empty.
            BDApiClient.getInstance(this, layout_network_error_container, false).sendSupportFeedback(BDConstants.LANGUAGE, "android", description, subject, email, name, phone, BDConstants.LANGUAGE).enqueue(new Callback<AddToFavouritesResponse>() {
                @Override
                public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                    hideProgressDialog();
                    try {
                        // A non-2xx reply with an error body is parsed as JSON and its "message"
                        // shown. If the key is missing or the JSON is invalid, the code falls into
                        // the catch and shows the generic alert.
                        if (response != null && response.isSuccessful() == false && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            BDSupportActivity.this.showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success") && response.isSuccessful()) {
                            edit_text_message.setText("");
                            text_subject.setText(getString(R.string.text_support_subject_hint));
                            edit_text_email.setText("");
                            Toast.makeText(BDSupportActivity.this, getString(R.string.text_support_send_success), Toast.LENGTH_SHORT).show();
                        } else {
                            BDSupportActivity.this.showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // Covers failures while reading or parsing the error body and null values
                        // in the success body. The progress dialog is hidden again before the
                        // generic alert is shown.
                        hideProgressDialog();
                        BDSupportActivity.this.showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                    // Network failures only dismiss the progress dialog, and no message is shown.
                    hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the fade animations to the transition that super.onBackPressed starts.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }
}
