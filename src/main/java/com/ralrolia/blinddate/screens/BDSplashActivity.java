/*
 * Drives the startup sequence behind the splash screen as a chain of network calls, each started
 * only from the success callback of the one before. The chain checks for an app update, loads the
 * English and Swedish key-value catalogs, and sends users without a login token to the login
 * screen. For users who are logged in, it goes on to load captions, the user's profile, the
 * blind-date-hours flag and chat contacts, then opens the main screen. Results go into static
 * state held in BDConstants, BDKeyValueMapping, BDMyModal, BDChatContactsMainFragment and
 * BDChatService. Any failure shows a service error dialog, and the chain stops there.
 */
package com.ralrolia.blinddate.screens;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.constants.BDKeyValueMapping;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.BDChatApiClient;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.network.models.ChatContactResponse;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BDSplashActivity extends BDActivity {
    /**
     * Passed to every API client getInstance call in this class.
     */
    LinearLayout layout_network_error_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initActivity();
    }

    private void initActivity() {
        // Uses the application context, so the SDK does not keep a reference to this activity.
        FacebookSdk.sdkInitialize(getApplicationContext());
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        setImageDimensions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started from onResume, so the whole chain runs again whenever the activity returns to
        // the foreground. For example, after the forced-update dialog sends the user to the store
        // and they come back, the version check runs again and shows the dialog again.
        getLatestAppVersion();
    }

    private void getLatestAppVersion() {

        // If getInstance returns null, no request is made, and the chain stops here without a
        // dialog from this class.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            // The installed version, the manifest's versionName, is sent as the version argument of
            // the request.
            String version = null;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false).getLatestVersion(version).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        // The same three-way handling is used in every callback here. A failed
                        // response with an error body shows the "message" field of that body. A
                        // body whose "status" is "success" moves on. Anything else shows the
                        // generic service error. Missing keys or bad JSON throw into the catch
                        // block, which shows the generic error too.
                        if (response != null && !response.isSuccessful()
                                && response.errorBody() != null) {

                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {
                            JSONObject json = new JSONObject(response.body().get("data").getAsJsonObject().toString());
                            // When update_available is false, the chain goes straight on to the
                            // catalogs. When it is true, the dialog is shown, and an update_type
                            // of "major" (in any case) makes it a forced update.
                            if (json.getBoolean("update_available")) {
                                if (json.getString("update_type").equalsIgnoreCase("major")) {
                                    showAppUpdateDialog(true, json.getString("version"));
                                } else {
                                    showAppUpdateDialog(false, json.getString("version"));
                                }
                            } else
                                getEnglishData();
                        } else {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }

    }

    /**
     * A forced dialog cannot be cancelled, has no cancel button and no dismiss listener, so the
     * chain never continues from it. An optional dialog resumes the chain in onDismiss. That
     * listener fires on cancel and on back, and also after the update button, because that button
     * dismisses the dialog.
     */
    private void showAppUpdateDialog(boolean isForceUpdate, String newVersion) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (isForceUpdate)
            dialog.setCancelable(false);
        else {
            dialog.setCancelable(true);
            dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getEnglishData();
                }
            });
        }
        dialog.setTitle(getString(R.string.message_app_update_title));
        dialog.setMessage(getString(R.string.message_app_update) + " : " + newVersion);
        dialog.setPositiveButton(getString(R.string.button_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = getPackageName();
                try {
                    // Tries the store app through the market scheme first. If no app handles that
                    // intent, ActivityNotFoundException falls back to the web store page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    dialog.dismiss();
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void setImageDimensions() {
        try {
            ImageView imageBanner = (ImageView) findViewById(R.id.icon_banner);
            // The banner's height is one twelfth of DEVICE_WIDTH; for example, a width of 1080
            // gives 90 pixels. An exception here, such as a missing view, is only logged.
            imageBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BDConstants.DEVICE_WIDTH / 12));
            imageBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The English catalogs object is not stored here. It is passed on to getSwedishData, so both
     * catalogs reach BDKeyValueMapping together and only when both requests succeed.
     */
    private void getEnglishData() {
        if (BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false).getKeyValueMapping(BDConstants.LANGUAGE_ENGLISH).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        if (response != null && !response.isSuccessful()
                                && response.errorBody() != null) {

                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {

                            getSwedishData(response.body().getAsJsonObject("data").getAsJsonObject("catalogs"));

                        } else {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }

    }


    private void getSwedishData(final JsonObject englishData) {
        if (BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false).getKeyValueMapping(BDConstants.LANGUAGE_SWEDISH).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        if (response != null && !response.isSuccessful()
                                && response.errorBody() != null) {

                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {
                            // englishData is the "catalogs" object captured from the earlier
                            // request. Both catalogs are handed over as JSON strings before
                            // initBDKeyValueMapping is called.
                            BDKeyValueMapping.setStrings(englishData.toString(), response.body().getAsJsonObject("data").getAsJsonObject("catalogs").toString());
                            BDKeyValueMapping.initBDKeyValueMapping();
                            // A missing token reads as "" by default, so it is treated like an
                            // empty one: the login screen opens and every later step is skipped.
                            if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() != 0)
                                getCaptions();
                            else {
                                startActivity(new Intent(BDSplashActivity.this, BDLoginActivity.class));
                                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                                finish();
                            }

                        } else {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }

    }

    private void getCaptions() {
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(this, layout_network_error_container, false).getCaptions(BDConstants.LANGUAGE).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        if (response != null && !response.isSuccessful()
                                && response.errorBody() != null) {

                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {
                            //saving to shared preferences

                            BDConstants.schemaString = response.body().getAsJsonArray("caption").toString();
                            // Captions are kept both in memory, in schemaString, and in shared
                            // preferences under SHARED_PREF_KEY_CAPTIONS.
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_CAPTIONS, BDConstants.schemaString);
                            getUserDetails();

                        } else {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }

    }

    /**
     * Checks the token again at the end of the chain. Both branches finish this activity, so the
     * back key cannot return to the splash screen.
     */
    private void handleOpenLoginOrMainActivity() {
        if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() != 0) {
            startActivity(new Intent(BDSplashActivity.this, BDMainActivity.class));
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            finish();
        } else {
            startActivity(new Intent(BDSplashActivity.this, BDLoginActivity.class));
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            finish();
        }
    }

    private void getUserDetails() {
        if (BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false).getMyProfileJson(BDConstants.LANGUAGE).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    try {
                        if (response != null && !response.isSuccessful()
                                && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {

                            // The profile comes from data.user. The null check below decides
                            // whether the chain continues.
                            BDMyModal.setInstance(response.body().getAsJsonObject("data").getAsJsonObject("user"));
                            if (BDMyModal.getInstance() != null) {

                                // The default "SE" is non-empty, so a missing key still sets
                                // MY_COUNTRY_CODE to "SE". Only a stored empty string leaves
                                // MY_COUNTRY_CODE unchanged.
                                if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "SE").length() != 0) {
                                    BDConstants.MY_COUNTRY_CODE = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "SE");
                                }
                                getIsBDRunning();
                            } else {
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } else {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }

    final void getIsBDRunning() {
        if (BDChatApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false) != null) {
            // The country code is read from preferences and lowercased, defaulting to "se". This
            // endpoint returns a bare Boolean rather than the status/data wrapper used above.
            BDChatApiClient.getInstance(BDSplashActivity.this, layout_network_error_container, false).getIsBD(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "se").toLowerCase()).enqueue(new retrofit2.Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    try {
                        if (response != null && !response.isSuccessful()
                                && response.errorBody() != null) {
                            // Unlike the other callbacks, the error body is shown as raw text, not
                            // parsed as JSON.
                            showAlertDialog(null, response.errorBody().string(), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null) {
                            BDConstants.IS_BLIND_DATE_HOURS = response.body();
                            getChatContacts();
                        } else {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }

    private void getChatContacts() {
        // Uses the no-argument getInstance and the stored user id, which defaults to "" when
        // absent.
        BDChatApiClient.getInstance().getChatContacts(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""), BDConstants.LANGUAGE).enqueue(new retrofit2.Callback<ChatContactResponse>() {
            @Override
            public void onResponse(Call<ChatContactResponse> call, Response<ChatContactResponse> response) {
                try {
                    if (response != null && !response.isSuccessful()
                            && response.errorBody() != null) {
                        // The parsed object is discarded; a body that is not JSON throws into the
                        // catch block. Either way the user sees the generic service error.
                        new JSONObject(response.errorBody().string());
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);

                    } else if (response.body() != null && response.body().getStatus() == 200) {
                        // A non-empty list replaces the static list and rebuilds the map from
                        // scratch. A null or empty list becomes a new empty ArrayList, and the map
                        // is left as it was.
                        if (response.body().getResult() != null && response.body().getResult().getNormal_contacts() != null && response.body().getResult().getNormal_contacts().size() > 0) {
                            BDChatContactsMainFragment.normal_contacts = response.body().getResult().getNormal_contacts();
                            BDChatService.normalContactsMap = new ConcurrentHashMap<>();
                            for (ChatContact contact : BDChatContactsMainFragment.normal_contacts) {
                                // The map is keyed by the friend's id. If two contacts share an
                                // id, the later one replaces the earlier in the map, while the
                                // list keeps both.
                                BDChatService.normalContactsMap.put(contact.getFriend().get_id(), contact);
                            }
                        } else
                            BDChatContactsMainFragment.normal_contacts = new ArrayList<>();
                        // Blind contacts follow the same rules as normal contacts, except that an
                        // empty result becomes a new LinkedList.
                        if (response.body().getResult() != null && response.body().getResult().getBlind_contacts() != null && response.body().getResult().getBlind_contacts().size() > 0) {
                            BDChatContactsMainFragment.blind_contacts = response.body().getResult().getBlind_contacts();
                            BDChatService.blindContactsMap = new ConcurrentHashMap<>();
                            for (ChatContact contact : BDChatContactsMainFragment.blind_contacts) {
                                BDChatService.blindContactsMap.put(contact.getFriend().get_id(), contact);
                            }
                        } else
                            BDChatContactsMainFragment.blind_contacts = new LinkedList<>();
                        // The progress dialog is hidden before navigating, since this activity
                        // finishes in both branches.
                        hideProgressDialog();
                        handleOpenLoginOrMainActivity();

                    } else {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            }

            @Override
            public void onFailure(Call<ChatContactResponse> call, Throwable t) {
                hideProgressDialog();
                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
            }
        });

    }
}
