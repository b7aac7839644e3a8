/*
 * Collects a phone number with a chosen dialling prefix, asks the server to text a code to it,
 * then sends the code the user types back for checking. Two panels drive the order: layout_1
 * (number entry) is shown at start and is swapped for layout_2 (code entry) only after the SMS
 * request returns status "success". When the code is accepted, a MobileVerificationEvent is posted
 * on the default EventBus and the screen closes. Both requests share the same progress-dialog and
 * alert handling, and the same error-body parsing.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.SupportDialogSelectionAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.MobileVerificationEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.AddToFavouritesResponse;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDMobileVerificationActivity extends BDActivity implements View.OnClickListener {

    private LinearLayout layout_network_error_container;
    /**
     * Prefix choices for the picker; the first entry is the default, and the chosen string is
     * prepended verbatim to the typed number.
     */
    private String[] country_code_array = new String[]{"+46", "+1"};

    private TextView text_country_code;
    private EditText edit_phone_number;
    /**
     * layout_1 holds the number step and layout_2 the code step; the code keeps exactly one of
     * them visible at a time.
     */
    private LinearLayout layout_1, layout_2;
    private EditText edit_text_verify;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);

        initUI();
    }

    private void initUI() {
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);

        findViewById(R.id.button_back).setOnClickListener(this);

        text_country_code = (TextView) findViewById(R.id.text_country_code);
        text_country_code.setText(country_code_array[0]);
        text_country_code.setOnClickListener(this);

        edit_phone_number = (EditText) findViewById(R.id.edit_phone_number);
        edit_text_verify = (EditText) findViewById(R.id.text_verification_code);

        // A missing extra makes getStringExtra return null, which setText shows as an empty field.
        String mobNumber = "";
        try {
            mobNumber = getIntent().getStringExtra(BDConstants.INTENT_PARAM_POS);
        }catch (Exception e){}

        edit_phone_number.setText(mobNumber);

        layout_1 = (LinearLayout) findViewById(R.id.layout_1);
        layout_2 = (LinearLayout) findViewById(R.id.layout_2);

        // Always start at the number step, even when a number was prefilled.
        layout_1.setVisibility(View.VISIBLE);
        layout_2.setVisibility(View.GONE);

        findViewById(R.id.button_submit_1).setOnClickListener(this);
        findViewById(R.id.button_submit_2).setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.text_country_code: {
                // The keyboard is hidden first so it does not cover the prefix picker.
                Utils.hideKeyboard(this, edit_phone_number);
                showSelectionDialog(this, country_code_array);
                break;
            }
            case R.id.button_submit_1: {

                // The request goes out only when blankValidation returns true for the number
                // field; nothing is sent otherwise.
                if (ValidationUtils.blankValidation(edit_phone_number)) {
                    sendVerificationSMS();
                }

                break;
            }
            case R.id.button_submit_2: {

                // Same gate for the code field before the code is submitted.
                if(ValidationUtils.blankValidation(edit_text_verify)) {
                    verifyOTP();
                }

                break;
            }
            case R.id.button_back: {
                onBackPressed();
                break;
            }
            default:

                break;
        }
    }

    private void showSelectionDialog(BDActivity activity, final String[] items) {

        // Dialog height is two thirds of DEVICE_WIDTH with integer division, e.g. 1080 gives 720
        // and 1000 gives 666.
        int dialogHeight = BDConstants.DEVICE_WIDTH * 2 / 3;

        SupportDialogSelectionAdapter adapter = new SupportDialogSelectionAdapter(activity, items);
        final DialogPlus dialog = DialogPlus
                .newDialog(activity)
                .setContentBackgroundResource(R.drawable.dialog_selection_card_bg)
                .setOverlayBackgroundResource(0)
                .setAdapter(adapter)
                .setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        // The clicked position indexes the same array given to the adapter, so
                        // rows and prefixes line up one to one.
                        text_country_code.setText(items[position]);
                        dialog.dismiss();
                    }
                })
                .setExpanded(true, dialogHeight)
                .create();

        dialog.show();
    }


    public void sendVerificationSMS() {
        // The request is made only when getInstance returns non-null; otherwise the tap does
        // nothing and no progress dialog appears. getInstance is called again below to make the
        // actual call.
        if (BDApiClient.getInstance(this, this.layout_network_error_container, false) != null) {

            // The progress dialog is shown before the call is queued, and every callback path
            // hides it again.
            showProgressDialog(null, false, false, null);

            // The number sent is prefix plus typed text with no separator, e.g. "+46" and
            // "701234567" give "+46701234567".
            BDApiClient.getInstance(this, this.layout_network_error_container, false).sendVerificationSMS(BDConstants.LANGUAGE, text_country_code.getText().toString() + edit_phone_number.getText().toString()).enqueue(new Callback<AddToFavouritesResponse>() {
                @Override
                public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                    hideProgressDialog();

                    try {
                        // A non-2xx reply with an error body is read as JSON and its "message"
                        // field is shown; a body that is not JSON or has no "message" throws, so
                        // the catch shows the generic service error instead.
                        if (response != null && !response.isSuccessful() && (response.errorBody() != null)) {

                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);

                            return;
                        } else {
                            // A 2xx reply with a body moves to the code step only on status
                            // "success"; any other status shows the server's own message and stays
                            // on the number step.
                            if (response.body() != null && response.isSuccessful()) {
                                if (response.body().getStatus().equals("success")) {
                                    layout_1.setVisibility(View.GONE);
                                    layout_2.setVisibility(View.VISIBLE);
                                } else {
                                   showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, null);
                                }
                            } else {
                                // A 2xx reply with no body falls through to the generic service
                                // error.
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }

                            return;
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                    hideProgressDialog();
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }



    public void verifyOTP() {
        if (BDApiClient.getInstance(this, this.layout_network_error_container, false) != null) {

            showProgressDialog(null, false, false, null);

            // Only the language and the typed code are sent; the phone number is not part of this
            // request.
            BDApiClient.getInstance(this, this.layout_network_error_container, false).verifyOTP(BDConstants.LANGUAGE, edit_text_verify.getText().toString()).enqueue(new Callback<AddToFavouritesResponse>() {
                @Override
                public void onResponse(Call<AddToFavouritesResponse> call, Response<AddToFavouritesResponse> response) {
                    hideProgressDialog();

                    try {
                        // Error handling mirrors sendVerificationSMS: a JSON "message" from the
                        // error body is shown, and anything unparsable ends in the catch.
                        if (response != null && !response.isSuccessful() && (response.errorBody() != null)) {

                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);

                            return;
                        } else {
                            if (response.body() != null && response.isSuccessful()) {
                                if (response.body().getStatus().equals("success")) {

                                    // The event is posted before finish so subscribers learn of
                                    // the verification while this screen closes.
                                    EventBus.getDefault().post(new MobileVerificationEvent(0));
                                    finish();

                                } else {
                                    // A non-"success" status keeps the user on the code step with
                                    // the server's message, so another code can be entered.
                                    showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, null);
                                }
                            } else {
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }

                            return;
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<AddToFavouritesResponse> call, Throwable t) {
                    hideProgressDialog();
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-down exit animation follows the back handling; button_back routes here too, so
        // both ways out animate the same.
        overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
    }
}
