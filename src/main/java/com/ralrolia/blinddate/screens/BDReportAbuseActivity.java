/*
 * Lets the user report another user, identified by the "userId" intent extra, either by picking
 * one of seven preset reasons or by typing a message, and sends the report to the server. Picking
 * a reason clears the text field and unchecks the previous reason, while typing unchecks every
 * reason. Both paths then set whether the submit button is enabled. On submit, reportAbuse sends
 * the current message; on success it shows the server's message in a toast and closes the screen
 * with a slide-down transition.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.utils.Utils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDReportAbuseActivity extends BDActivity implements View.OnClickListener {
    private LinearLayout layout_network_error_container;
    /**
     * Both are read from intent extras in initUI.
     */
    private String userId = "";
    private String userName = "";
    private CheckedTextView report_abuse_text_1, report_abuse_text_2, report_abuse_text_3,
            report_abuse_text_4, report_abuse_text_5, report_abuse_text_6, report_abuse_text_7;
    /**
     * The reason last checked through handleCheckbox, so that only it needs unchecking on the next
     * pick. removeAllChecked does not reset it, so it may refer to an already unchecked view;
     * unchecking that again has no effect.
     */
    private CheckedTextView lastChecked;
    private Button button_submit;
    private EditText edit_text_message;
    /**
     * The text sent on submit: the chosen reason's label from handleCheckbox, or the text field's
     * content when onClick finds it non-empty.
     */
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);
        initUI();
    }

    private void initUI() {
        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("userName");
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        findViewById(R.id.button_back).setOnClickListener(this);
        button_submit = (Button) findViewById(R.id.button_submit);
        ((TextView) findViewById(R.id.text_header)).setText(getString(R.string.header_activity_report_abuse));
        edit_text_message = (EditText) findViewById(R.id.edit_text_message);
        // Any text change, including the clearing done by handleCheckbox, runs removeAllChecked
        // through this watcher.
        edit_text_message.addTextChangedListener(watcher);
        report_abuse_text_1 = (CheckedTextView) findViewById(R.id.report_abuse_text_1);
        report_abuse_text_2 = (CheckedTextView) findViewById(R.id.report_abuse_text_2);
        report_abuse_text_3 = (CheckedTextView) findViewById(R.id.report_abuse_text_3);
        report_abuse_text_4 = (CheckedTextView) findViewById(R.id.report_abuse_text_4);
        report_abuse_text_5 = (CheckedTextView) findViewById(R.id.report_abuse_text_5);
        report_abuse_text_6 = (CheckedTextView) findViewById(R.id.report_abuse_text_6);
        report_abuse_text_7 = (CheckedTextView) findViewById(R.id.report_abuse_text_7);
        report_abuse_text_1.setOnClickListener(this);
        report_abuse_text_2.setOnClickListener(this);
        report_abuse_text_3.setOnClickListener(this);
        report_abuse_text_4.setOnClickListener(this);
        report_abuse_text_5.setOnClickListener(this);
        report_abuse_text_6.setOnClickListener(this);
        report_abuse_text_7.setOnClickListener(this);
        button_submit.setOnClickListener(this);

        // The field cannot take focus until it is first touched; the touch listener then makes it
        // focusable in touch mode and returns false so the touch still reaches the EditText's own
        // handling.
        edit_text_message.setFocusable(false);
        edit_text_message.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                edit_text_message.setFocusableInTouchMode(true);
                return false;
            }
        });
    }


    /**
     * Called with this activity as context; every dialog, toast and finish call goes through that
     * parameter.
     */
    private void reportAbuse(final BDActivity context, String userId,
                             String message) {
        if (BDApiClient.getInstance(context, layout_network_error_container, false) != null) {
            context.showProgressDialog(null, false, false, null);
            BDApiClient.getInstance(context, layout_network_error_container, false).reportAbuse(userId,
                    BDConstants.LANGUAGE,
                    message).enqueue(new Callback<AddToFavouritesResponse>() {
                @Override
                public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                    // Hidden up front so every response branch ends with the dialog closed.
                    context.hideProgressDialog();
                    try {
                        // Error bodies must be JSON with a "message" field; anything else falls to
                        // the catch and the generic service error.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            context.showAlertDialog(null, jObjError.getString("message"), 0, context.getString(R.string.button_ok), null, true, null);
                        } else if (response != null && response.body() != null && response.body().getStatus().equals("success")) {
                            Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_LONG).show();
                            // overridePendingTransition is called right after finish so the
                            // closing uses the slide-down animation.
                            context.finish();
                            context.overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
                        } else {
                            context.showAlertDialog(null, context.getString(R.string.service_error), 0, context.getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        context.hideProgressDialog();
                        context.showAlertDialog(null, context.getString(R.string.service_error), 0, context.getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                    // A transport failure only closes the dialog; the screen stays open for
                    // another try.
                    context.hideProgressDialog();
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_abuse_text_1:
                handleCheckbox(report_abuse_text_1);
                break;
            case R.id.report_abuse_text_2:
                handleCheckbox(report_abuse_text_2);
                break;
            case R.id.report_abuse_text_3:
                handleCheckbox(report_abuse_text_3);
                break;
            case R.id.report_abuse_text_4:
                handleCheckbox(report_abuse_text_4);
                break;
            case R.id.report_abuse_text_5:
                handleCheckbox(report_abuse_text_5);
                break;
            case R.id.report_abuse_text_6:
                handleCheckbox(report_abuse_text_6);
                break;
            case R.id.report_abuse_text_7:
                handleCheckbox(report_abuse_text_7);
                break;
            case R.id.button_submit:
                // Typed text takes priority; when the field is empty, message keeps the label of
                // the reason last picked in handleCheckbox.
                if (!edit_text_message.getText().toString().isEmpty()) {
                    message = edit_text_message.getText().toString();
                }
                reportAbuse(BDReportAbuseActivity.this, userId, message);
                break;
            // Last case, so the missing break has no effect.
            case R.id.button_back:
                onBackPressed();
        }

    }

    /**
     * Only onTextChanged acts; the other two callbacks are empty.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            removeAllChecked();

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Unchecks all seven reasons, then enables submit only when the text field holds text, e.g.
     * typing "a" enables it and deleting it disables it again.
     */
    private void removeAllChecked() {
        report_abuse_text_1.setChecked(false);
        report_abuse_text_2.setChecked(false);
        report_abuse_text_3.setChecked(false);
        report_abuse_text_4.setChecked(false);
        report_abuse_text_5.setChecked(false);
        report_abuse_text_6.setChecked(false);
        report_abuse_text_7.setChecked(false);
        enableSubmit();
    }

    /**
     * Order matters: clearing the text first runs the watcher, which unchecks every reason and may
     * disable submit; only then is this reason checked, its label stored in message, and the
     * button re-evaluated.
     */
    public void handleCheckbox(CheckedTextView checkedView) {
        edit_text_message.setText(null);
        Utils.hideKeyboard(this, edit_text_message);
        // Unchecks the previous pick; if it is the same view, it is checked again on the next
        // line.
        if (lastChecked != null)
            lastChecked.setChecked(false);
        checkedView.setChecked(true);
        message = checkedView.getText().toString();
        lastChecked = checkedView;
        enableDisableSubmitButton();
    }

    private void enableDisableSubmitButton() {
        // Submit is enabled exactly when at least one reason is checked; after handleCheckbox that
        // is always true.
        if (!report_abuse_text_1.isChecked() && !report_abuse_text_2.isChecked() && !report_abuse_text_3.isChecked() && !report_abuse_text_4.isChecked()
                && !report_abuse_text_5.isChecked() && !report_abuse_text_6.isChecked() && !report_abuse_text_7.isChecked()) {
            button_submit.setEnabled(false);
        } else {
            button_submit.setEnabled(true);
        }
    }

    /**
     * Used after the reasons are cleared, when the typed text alone decides whether a report can
     * be sent.
     */
    private void enableSubmit() {
        if (edit_text_message.getText().toString().isEmpty()) {
            button_submit.setEnabled(false);
        } else {
            button_submit.setEnabled(true);
        }
    }
}
