/*
 * Completes a password reset: the user enters a code, a new password and its confirmation, and the
 * screen sends them with the email passed in as the INTENT_PARAM_USER extra. instantiateViews must
 * run before handleClickListeners, because the listener is set on btn_reset, which it assigns.
 * Server validation errors are joined into one alert. On success the server's message is shown,
 * and pressing OK closes the screen.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.LoginResponse;
import com.ralrolia.blinddate.utils.ValidationUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDResetPasswordActivity extends BDActivity implements View.OnClickListener {

    EditText ed_code, ed_password, ed_confirm_password;
    private LinearLayout layout_network_error_container;
    Button btn_reset;
    /**
     * Static, so it is shared by every instance of this activity; each run of instantiateViews
     * overwrites it from the intent.
     */
    private static String email;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        instantiateViews();
        handleClickListeners();
    }

    private void instantiateViews() {
        ed_code = (EditText) findViewById(R.id.edit_text_code);
        ed_password = (EditText) findViewById(R.id.edit_text_new_password);
        ed_confirm_password = (EditText) findViewById(R.id.edit_text_confirm_password);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        btn_reset=(Button) findViewById(R.id.button_reset);

        // Masks the characters of both password fields.
        ed_password.setTransformationMethod(new PasswordTransformationMethod());
        ed_confirm_password.setTransformationMethod(new PasswordTransformationMethod());

        email=getIntent().getStringExtra(BDConstants.INTENT_PARAM_USER);
    }

    private void handleClickListeners() {
        btn_reset.setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_reset:
                resetPassword();
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    private void resetPassword() {
        // All three fields must pass ValidationUtils.blankValidation or nothing is sent; the two
        // passwords are not compared here, and both go to the server.
        if(ValidationUtils.blankValidation(ed_code)&& ValidationUtils.blankValidation(ed_password)
                && ValidationUtils.blankValidation(ed_confirm_password)) {

            String codeString=ed_code.getText().toString();
            String passwordString=ed_password.getText().toString();
            String confirmPasswordString=ed_confirm_password.getText().toString();
            if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
                showProgressDialog(null, false, true, null);
                // BDConstants.LANGUAGE is passed as both the first and the last argument of
                // resetPassword.
                BDApiClient.getInstance(this, layout_network_error_container, false).resetPassword(BDConstants.LANGUAGE,email,
                        codeString,passwordString,confirmPasswordString,BDConstants.LANGUAGE)
                        .enqueue(new Callback<LoginResponse>() {
                            @Override
                            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                hideProgressDialog();
                                try {
                                    if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                                        // Starts from the top-level message and appends one line
                                        // per validation error found below.
                                        String message=jObjError.getString("message");
                                        // E.g. message "Invalid data" with validation_errors
                                        // {"password": ["too short", "needs a digit"]} gives
                                        // "Invalid data\ntoo short\nneeds a digit"; keys follow
                                        // the JSONObject's iteration order.
                                        if(jObjError.has("errors")&&jObjError.getJSONObject("errors").has("validation_errors")) {
                                            JSONObject validationObj = jObjError.getJSONObject("errors").getJSONObject("validation_errors");
                                            Iterator<String> iter = validationObj.keys();
                                            while (iter.hasNext()) {
                                                String key = iter.next();

                                                    // Each validation value must be a JSON array; any
                                                    // other type throws and lands in the catch below.
                                                    JSONArray errorArray = validationObj.getJSONArray(key);
                                                    for (int i = 0;i<errorArray.length() ; i++) {
                                                        message=message+"\n"+errorArray.getString(i);
                                                    }

                                            }
                                        }
                                        showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                                    } else if (response.body() != null && response.body().getStatus().equals("success")) {

                                        // The positive button dismisses the alert and finishes the
                                        // activity; the negative button does nothing.
                                        BDActivity.CustomAlertDialogButtonsCallbackListener listener = new BDActivity.CustomAlertDialogButtonsCallbackListener() {
                                            @Override
                                            public void onPositiveButtonClick(AppCompatDialog dialog) {
                                                dialog.cancel();
                                                finish();
                                            }

                                            @Override
                                            public void onNegativeButtonClick(AppCompatDialog dialog) {

                                            }
                                        };
                                        showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, listener);
                                    } else {
                                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                                    }
                                } catch (Exception e) {
                                    // Exceptions, such as an error body that is not valid JSON,
                                    // show the generic service error.
                                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<LoginResponse> call, Throwable t) {
                                // A transport failure closes the progress dialog and shows the
                                // generic service error.
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        });
            }
        }


    }
}
