/*
 * Lets a user ask for a password-reset email. The send button validates the typed address and
 * posts it to the forgot-password API. On success the server's message appears with an OK action,
 * which opens BDResetPasswordActivity with the address and closes this screen. Error bodies show
 * their "message" field, and other failures show the generic service error.
 */
package com.ralrolia.blinddate.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.LoginResponse;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDForgotPasswordActivity extends BDActivity implements View.OnClickListener {
    Button btn_send;
    EditText ed_email;
    /**
     * Passed to BDApiClient.getInstance for the request.
     */
    private LinearLayout layout_network_error_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // onCreate runs again when the activity is recreated, so the screen-view tracking is sent
        // each time.
        Utils.sendGoogleTracking(this, "Forgot-Password Screen");
        instantiateViews();
        handleClickListeners();
    }

    private void instantiateViews() {
        ed_email = (EditText) findViewById(R.id.edit_text_email);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        btn_send = (Button) findViewById(R.id.button_send);
    }

    private void handleClickListeners() {
        btn_send.setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_send: {
                forgotPassword();
                break;
            }
            case R.id.button_back: {
                finish();
            }
        }
    }

    private void forgotPassword() {

        // When emailValidation returns false, no request is made.
        if (ValidationUtils.emailValidation(ed_email)) {
            // The address is captured once as final, so the success callback passes the address
            // that was sent to the reset screen, even if the field is edited afterwards.
            final String emailString = ed_email.getText().toString();
            if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
                showProgressDialog(null, false, true, null);

                // BDConstants.LANGUAGE goes in as both the first and the third argument.
                BDApiClient.getInstance(BDForgotPasswordActivity.this, layout_network_error_container, false).forgotPassword(BDConstants.LANGUAGE,
                        emailString, BDConstants.LANGUAGE).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        hideProgressDialog();
                        try {
                            if (response != null
                                    && (!response.isSuccessful() && response.errorBody() != null)) {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                            } else if (response.body() != null && response.body().getStatus().equals("success")) {
                                // OK cancels the dialog, opens the reset screen with the email
                                // under INTENT_PARAM_USER, and finishes this screen so back does
                                // not return to it. The negative action does nothing.
                                CustomAlertDialogButtonsCallbackListener okButtonCallback = new CustomAlertDialogButtonsCallbackListener() {
                                    @Override
                                    public void onPositiveButtonClick(AppCompatDialog alertDialog) {
                                        alertDialog.cancel();
                                        Intent intent = new Intent(BDForgotPasswordActivity.this, BDResetPasswordActivity.class);
                                        intent.putExtra(BDConstants.INTENT_PARAM_USER, emailString);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onNegativeButtonClick(AppCompatDialog alertDialog) {

                                    }
                                };
                                showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, okButtonCallback);
                            } else {
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } catch (Exception e) {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // Called when the request fails to complete or its reply cannot be
                        // converted.
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        hideProgressDialog();
                    }
                });
            }
        }


    }
}
