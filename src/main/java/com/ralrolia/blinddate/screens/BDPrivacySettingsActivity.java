/*
 * Shows the user's notification settings as rows, each with a phone and a mail checkbox, and sends
 * every checkbox change to the server. On creation it opens a progress dialog and calls
 * fetchSettings, whose successful response is rendered by populateSettingsList. Toggling a box
 * calls updateSetting with a one-entry map keyed by the item's alias plus "[phone]" or "[mail]". A
 * successful update calls fetchSettings again, so the list is rebuilt from what the server now
 * reports rather than from the local checkbox state.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.network.models.NotificationSettingListItem;
import com.ralrolia.blinddate.network.models.NotificationSettingListResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDPrivacySettingsActivity extends BDActivity implements View.OnClickListener {


    /**
     * Holds one inflated row per settings item; emptied and refilled on every successful fetch.
     */
    private LinearLayout layout_settings_container;

    /**
     * Handed to BDApiClient.getInstance together with this activity on every request.
     */
    private LinearLayout layout_network_error_container;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        initUI();
    }

    private void initUI() {
        layout_settings_container=(LinearLayout) findViewById(R.id.layout_settngs_container);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);

        findViewById(R.id.button_back).setOnClickListener(this);
        // The dialog opened here is closed by hideProgressDialog inside fetchSettings' callbacks,
        // so fetchSettings must follow this call.
        showProgressDialog(null, true, false, null);
        fetchSettings();

    }

    private void fetchSettings() {
        // getInstance is called once to test for null and again to build the request; when it
        // returns null no request is sent.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(this, layout_network_error_container, false).getNotificationList(BDConstants.LANGUAGE).enqueue(new Callback<NotificationSettingListResponse>() {
                @Override
                public void onResponse(Call<NotificationSettingListResponse> call, Response<NotificationSettingListResponse> response) {
                    // Hidden before branching so that every response outcome, including the parse
                    // failure caught below, leaves the dialog closed.
                    hideProgressDialog();
                    try {
                        // A non-2xx response with an error body is read as JSON with a "message"
                        // field; a body without that field throws a JSONException, which the catch
                        // turns into the generic service error.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            if (response.body().getData() != null) {
                                populateSettingsList(response.body().getData());
                            }
                        } else {
                            // Any other outcome, such as a 2xx whose status is not "success",
                            // shows the generic service error string.
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<NotificationSettingListResponse> call, Throwable t) {
                    // A transport failure only closes the dialog; no message is shown and the
                    // existing rows are kept.
                    hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Rebuilds every row from scratch. Each checkbox is set from the item's value before its
     * listener is attached, so filling the list never sends updates back to the server.
     */
    private void populateSettingsList(List<NotificationSettingListItem> data) {
        layout_settings_container.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            final NotificationSettingListItem notificationItem = data.get(i);
            View view = getLayoutInflater().inflate(R.layout.layout_settings_item, null);
            ((TextView) (view.findViewById(R.id.text_desc))).setText(notificationItem.getName());
            CheckBox checkBoxPhone = view.findViewById(R.id.img_phone);
            if (notificationItem.getValue().isPhone()) {
                checkBoxPhone.setChecked(true);
            } else {
                checkBoxPhone.setChecked(false);
            }

            checkBoxPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A fresh map per change means the request carries only the toggled field,
                    // e.g. alias "sms" unchecked gives {"sms[phone]": false}.
                    Map<String, Boolean> map = new HashMap<String, Boolean>();

                    map.put(notificationItem.getAlias() + "[phone]", isChecked);
                    updateSetting(map);
                }
            });
            // An item whose alias is "newsletters" in any letter case hides its phone box;
            // INVISIBLE keeps the box's space in the row layout.
            if (notificationItem.getAlias().equalsIgnoreCase("newsletters"))
                checkBoxPhone.setVisibility(View.INVISIBLE);
            CheckBox checkBoxEmail = view.findViewById(R.id.img_email);

            if (notificationItem.getValue().isMail()) {
                checkBoxEmail.setChecked(true);
            } else {
                checkBoxEmail.setChecked(false);

            }
            checkBoxEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Map<String, Boolean> map = new HashMap<String, Boolean>();

                    // Same single-field request as the phone box, with the key suffix "[mail]".
                    map.put(notificationItem.getAlias() + "[mail]", isChecked);
                    updateSetting(map);
                }
            });
            layout_settings_container.addView(view);
        }
    }

    /**
     * Sends one changed field. On success it does not hide the dialog itself: fetchSettings runs
     * next and its callbacks close the dialog opened here.
     */
    private void updateSetting(Map<String, Boolean> fieldMap) {
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);
            BDApiClient.getInstance(this, layout_network_error_container, false).updateNotificationSettings(BDConstants.LANGUAGE,
                    fieldMap).enqueue(new Callback<MyProfileResponse>() {
                @Override
                public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                    try {
                        // Each non-success branch hides the dialog first, since only the success
                        // branch hands it on to fetchSettings.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            hideProgressDialog();
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            fetchSettings();
                        } else {
                            hideProgressDialog();
                            // A body whose status is not "success" is reported with the server's
                            // own message text.
                            showAlertDialog(null, response.body().getMessage(), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                    // On a transport failure the dialog closes and the checkbox stays in the state
                    // the user toggled it to.
                    hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }
}
