/*
 * Lets the user change their password. Three masked fields are checked locally: each needs at
 * least 6 characters, and the new and confirmation values must match after trimming. The old and
 * new values are then sent through the API client. Every outcome appears in an alert dialog, and
 * on success pressing OK in that dialog closes the screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Class represents the change password screen. User can change the password from here.
 */
public class BDChangePasswordActivity extends BDActivity implements View.OnClickListener {
    private EditText edit_text_old_pwd;

    private EditText edit_text_new_pwd;

    private EditText edit_text_confirm_pwd;

    private Button button_save;

    private LinearLayout layout_network_error_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initUI();
        Utils.sendGoogleTracking(this, "Change-password Screen");
    }

    private void initUI() {
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        ((TextView) findViewById(R.id.text_header)).setText(getString(R.string.header_fragment_change_password));
        edit_text_old_pwd = (EditText) findViewById(R.id.edit_text_old_pwd);
        edit_text_new_pwd = (EditText) findViewById(R.id.edit_text_new_pwd);
        edit_text_confirm_pwd = (EditText) findViewById(R.id.edit_text_confirm_pwd);
        // Masks the typed characters in all three fields.
        edit_text_old_pwd.setTransformationMethod(new PasswordTransformationMethod());
        edit_text_new_pwd.setTransformationMethod(new PasswordTransformationMethod());
        edit_text_confirm_pwd.setTransformationMethod(new PasswordTransformationMethod());
        button_save = (Button) findViewById(R.id.button_save);
        findViewById(R.id.button_back).setOnClickListener(this);
        button_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_save:
                //Check the input fields validations.
                if (ValidationUtils.minLengthValidation(edit_text_old_pwd, 6, getString(R.string.text_change_pwd_valid_msg)) &&
                        ValidationUtils.minLengthValidation(edit_text_new_pwd, 6, getString(R.string.text_change_pwd_valid_msg)) &&
                        ValidationUtils.minLengthValidation(edit_text_confirm_pwd, 6, getString(R.string.text_change_pwd_valid_msg))) {
                    // Values are compared after trimming, so "abc123 " matches "abc123", and the
                    // trimmed values are also the ones sent.
                    if (edit_text_confirm_pwd.getText().toString().trim().equals(edit_text_new_pwd.getText().toString().trim())) {
                        changePassword();
                    } else {
                        Toast.makeText(this, getString(R.string.text_change_pwd_does_not_match), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.button_back:
                onBackPressed();
                break;
            default:
                break;

        }
    }

    /**
     * Call the api to change the password.
     */
    public void changePassword() {
        // When getInstance returns null, nothing is sent and no progress dialog appears.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);
            // Only the old and new passwords go to the server; the confirmation is checked locally
            // only.
            BDApiClient.getInstance(this, layout_network_error_container, false).changePassword(BDConstants.LANGUAGE, edit_text_old_pwd.getText().toString().trim(),
                    edit_text_new_pwd.getText().toString().trim()).
                    enqueue(new retrofit2.Callback<AddToFavouritesResponse>() {
                        @Override
                        public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                            hideProgressDialog();
                            try {
                                // Non-success responses, whether the code is 400 or anything else,
                                // show the message field of the JSON error body.
                                if (response != null && !response.isSuccessful() && response.errorBody() != null && response.code()!=400) {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok),
                                            null, true, null);
                                } else if (response != null && !response.isSuccessful() && response.errorBody() != null && response.code()==400) {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok),
                                            null, true, null);
                                } else  if (response.body() != null && response.body().getStatus().equals("success") && response.isSuccessful()) {
                                    showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok),
                                            null, true, new BDActivity.CustomAlertDialogButtonsCallbackListener() {
                                                @Override
                                                public void onPositiveButtonClick(AppCompatDialog dialog) {
                                                 // Pressing OK in the success dialog closes this
                                                 // screen.
                                                 finish();
                                                }

                                                @Override
                                                public void onNegativeButtonClick(AppCompatDialog dialog) {

                                                }
                                            });
                                } else {
                                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok),
                                            null, true, null);
                                }
                            } catch (Exception e) {
                                // Reached when an error body is not valid JSON or has no message
                                // field.
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok),
                                        null, true, null);
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok),
                                    null, true, null);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A fade animation replaces the default exit transition.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }
}
