/*
 * Shows a two-row language list with the current language checked, and asks the server to switch
 * the account language when the user taps the unchecked row. Only a "success" reply stores the
 * choice in shared preferences, reconfigures the app resources to that locale and resends the FCM
 * registration. setLanguage then reads the stored locale back, relabels the header and rebuilds
 * the list, so the checkmark follows the saved preference, not the tap. Request failures and error
 * replies end in an alert dialog with the progress dialog hidden.
 */
package com.ralrolia.blinddate.screens;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.fcm.BDFirebaseInstanceIDService;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.MyProfileResponse;
import com.ralrolia.blinddate.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the 'Change Language' view, letting the user switch between English and Swedish.
 */
public class BDLanguageSettingsActivity extends BDActivity implements View.OnClickListener {

    /***********************************************
     * Private Variables
     ***********************************************/
    private LinearLayout layout_settings_container, layout_network_error_container;

    /***********************************************
     * Overridden Methods
     ***********************************************/

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initUI, because initUI looks up views with findViewById.
        setContentView(R.layout.activity_language_settings);
        initUI();
        Utils.sendGoogleTracking(this, "Change-Langauge Screen");
    }

    private void initUI() {
        // populateSettingsList and addView fill this container, so it must be assigned before
        // populateSettingsList runs.
        layout_settings_container = (LinearLayout) findViewById(R.id.layout_settngs_container);

        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);

        findViewById(R.id.button_back).setOnClickListener(this);
        populateSettingsList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPressed();
                break;
        }
    }

    private void populateSettingsList() {
        // Clearing first means a rebuild after a language change replaces the two rows instead of
        // adding two more.
        layout_settings_container.removeAllViews();

        final CheckedTextView englishView = addView(getString(R.string.text_lang_setting_english));
        final CheckedTextView swedishView = addView(getString(R.string.text_lang_setting_swedish));

        // English is the default when nothing is stored, and any stored value other than the
        // Swedish constant checks the English row.
        String current_locale = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, BDConstants.LANGUAGE_ENGLISH);
        if (current_locale.equals(BDConstants.LANGUAGE_SWEDISH)) {
            englishView.setChecked(false);
            swedishView.setChecked(true);
        } else {
            swedishView.setChecked(false);
            englishView.setChecked(true);
        }

        englishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the checked row does nothing. A tap on the unchecked row only starts
                // the request, and the checkmark moves when setLanguage rebuilds the list after a
                // successful reply.
                if (!englishView.isChecked()) {
                    setServerLanguage(BDConstants.LANGUAGE_ENGLISH);
                }
            }
        });

        swedishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!swedishView.isChecked()) {
                    setServerLanguage(BDConstants.LANGUAGE_SWEDISH);
                }
            }
        });
    }

    private void setServerLanguage(final String chosenLanguage) {
        // When getInstance returns null, no request is sent and no progress dialog appears.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);
            // The current BDConstants.LANGUAGE is sent alongside the chosen language. Every path
            // through this callback hides the progress dialog.
            BDApiClient.getInstance(this, layout_network_error_container, false).updateLanguage(BDConstants.LANGUAGE, chosenLanguage).enqueue(new retrofit2.Callback<MyProfileResponse>() {
                @Override
                public void onResponse(Call<MyProfileResponse> call, Response<MyProfileResponse> response) {
                    try {
                        hideProgressDialog();
                        if (response == null || response.isSuccessful() || response.errorBody() == null) {
                            if (response.body() != null && response.body().getStatus().equals("success")) {
                                // The locale must be stored before setLanguage runs, because
                                // setLanguage reads it back from shared preferences instead of
                                // taking chosenLanguage.
                                BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, chosenLanguage);
                                // A separate flag records that the locale was changed.
                                BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_HAS_LOCALE_CHANGED, true);
                                setLanguage();
                                // This runs after setLanguage has already updated
                                // BDConstants.LANGUAGE.
                                BDFirebaseInstanceIDService.sendFCMRegistrationToServer(BDLanguageSettingsActivity.this);
                            } else {
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } else {
                            // The error body is parsed as JSON and its "message" field is shown. A
                            // body that fails to parse, or has no such field, falls through to the
                            // catch block's generic error.
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<MyProfileResponse> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    hideProgressDialog();
                }
            });
        }

    }

    private void setLanguage() {
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // BDConstants.LANGUAGE is refreshed from the stored value, so later updateLanguage calls
        // send the new language as their first argument.
        BDConstants.LANGUAGE = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_CURRENT_LOCALE, BDConstants.LANGUAGE_ENGLISH);
        conf.locale = new Locale(BDConstants.LANGUAGE);
        // After this call, getString on these resources returns text for the new locale. The
        // activity is not recreated, which is why the header and rows are relabeled by hand below.
        res.updateConfiguration(conf, dm);

        ((TextView) findViewById(R.id.text_header)).setText(getString(R.string.header_fragment_activity_language_settings));

        // Rebuilding the list picks up the translated row labels and checks the row for the newly
        // stored locale.
        populateSettingsList();
    }


    private CheckedTextView addView(String text) {
        // The row is inflated with no parent and then appended to the container. Only its
        // CheckedTextView is returned, so the caller can set its check state and click listener.
        View view = getLayoutInflater().inflate(R.layout.layout_language_settings_item, null);
        CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.text_desc);
        tv.setText(text);
        layout_settings_container.addView(view);
        return tv;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This replaces the default exit transition with the fade animations. It is called after
        // super.onBackPressed so it applies to the closing activity.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }
}
