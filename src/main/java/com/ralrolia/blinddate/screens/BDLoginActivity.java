/*
 * Signs the user in, either with email and password or with a Facebook access token, and then runs
 * a fixed chain of asynchronous requests before opening the main screen. Each successful step
 * starts the next one: the login token is stored, then the profile, then captions, then the
 * blind-date-hours flag, then chat contacts, and only then is BDMainActivity launched. The steps
 * share state through BDConstants.sharedPrefUtils and static fields on BDConstants,
 * BDChatContactsMainFragment and BDChatService, and later steps read preference values written by
 * earlier ones. Most failure paths hide the progress dialog and call resetAll on the shared
 * preferences. If a login token is already stored, the screen forwards straight to the splash
 * screen. A Facebook member whose profile isn't complete goes to BDFacebookSignUpActivity instead
 * of getUserDetails; that screen runs the rest of the chain.
 */
package com.ralrolia.blinddate.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.BDChatApiClient;
import com.ralrolia.blinddate.network.models.ChatContact;
import com.ralrolia.blinddate.network.models.ChatContactResponse;
import com.ralrolia.blinddate.network.models.FbLoginResponse;
import com.ralrolia.blinddate.network.models.GetMyProfileResponse;
import com.ralrolia.blinddate.network.models.GetMyProfileResponseData;
import com.ralrolia.blinddate.network.models.LoginResponse;
import com.ralrolia.blinddate.screens.fragments.BDChatContactsMainFragment;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;
import com.ralrolia.blinddate.utils.ValidationUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles all four tappable views through a single onClick, switching on the view id.
 */
public class BDLoginActivity extends BDActivity implements View.OnClickListener {
    /**
     * These view fields are bound in instantiateViews, which only runs in the no-token branch of
     * onCreate; they stay null when the activity forwards to the splash screen.
     */
    EditText ed_email, ed_password;
    TextView tv_forgot_password, tv_sign_up;
    Button btn_login, btn_login_with_fb;
    /**
     * Created in handleFBLogin and fed by onActivityResult, so that the Facebook login result
     * reaches the registered callback.
     */
    private CallbackManager callbackManager;
    /**
     * Passed to every getInstance call on the API clients, together with this activity and false.
     */
    private LinearLayout layout_network_error_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key reads as "" with length 0, so this branch is taken only when an earlier
        // login stored a non-empty token under SHARED_PREF_KEY_LOGIN_TOKEN.
        if (BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, "").length() != 0) {
            startActivity(new Intent(BDLoginActivity.this, BDSplashActivity.class));
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            // Finishing removes the login screen from the back stack, so pressing back from the
            // splash screen does not return here.
            finish();
        } else {
            // Clears the IS_REG_ON_FCM flag before a fresh login begins.
            BDConstants.IS_REG_ON_FCM = false;
            setContentView(R.layout.activity_login);
            Utils.sendGoogleTracking(BDLoginActivity.this, "Login Screen");
            // instantiateViews must run before handleClickListeners, because the latter calls
            // setOnClickListener on the fields that this step assigns.
            instantiateViews();
            handleClickListeners();
        }
    }

    private void instantiateViews() {
        ed_email = (EditText) findViewById(R.id.edit_text_email);
        ed_password = (EditText) findViewById(R.id.edit_text_password);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        tv_forgot_password = (TextView) findViewById(R.id.hyperlink_forgot_password);
        tv_sign_up = (TextView) findViewById(R.id.hyperlink_signup);
        btn_login = (Button) findViewById(R.id.button_login);
        btn_login_with_fb = (Button) findViewById(R.id.button_connect_with_fb);
        ed_password.setTransformationMethod(new PasswordTransformationMethod());
        // Runs whenever focus changes in either direction. It hides the keyboard and calls
        // ValidationUtils.emailValidation on the email field, ignoring the returned value.
        ed_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Utils.hideKeyboard(BDLoginActivity.this, btn_login);
                ValidationUtils.emailValidation(ed_email);
            }
        });
        try {
            ed_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action submits the form. Any other action returns false, which
                    // leaves it to the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        doLogin();
                        handled = true;
                    }
                    return handled;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Called from instantiateViews so that callbackManager exists before the Facebook button
        // can start a login that returns through onActivityResult.
        handleFBLogin();
    }

    private void handleFBLogin() {
        // The SDK is initialized before the CallbackManager is created and before LoginManager is
        // used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                BDLogger.log("Debug", "FB onSuccess: " + loginResult.getAccessToken());
                // Only the raw token string is passed on; doFBLogin exchanges it with the server
                // for the app's own token.
                doFBLogin(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged; the user sees no message and stays on this
                // screen.
                BDLogger.log("Debug", "FB onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                BDLogger.log("Debug", "FB onError");
                exception.printStackTrace();
            }
        });
    }

    /**
     * First step of the Facebook path. It sends the Facebook token and, on a "success" status,
     * stores the returned JWT and continues with getUserDetails, or, when the member's profile isn't
     * complete, opens BDFacebookSignUpActivity. The progress dialog shown here stays visible through
     * the whole chain until a later step hides it.
     */
    private void doFBLogin(String fbToken) {
        // When getInstance returns null, no request is made and no progress dialog is shown.
        if (BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, true, null);
            BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false).fbRegister(BDConstants.LANGUAGE, fbToken).enqueue(new Callback<FbLoginResponse>() {
                @Override
                public void onResponse(Call<FbLoginResponse> call, Response<FbLoginResponse> response) {
                    try {
                        // Handles a non-2xx reply with a body. The message is built from the
                        // top-level "message" plus every string in errors.validation_errors. For
                        // example,
                        // {"message":"Invalid","errors":{"validation_errors":{"email":["a","b"]}}}
                        // yields "Invalid\na\nb".
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            hideProgressDialog();
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            // getString throws when "message" is absent, and the catch below then
                            // handles it.
                            String message = jObjError.getString("message");
                            if (jObjError.has("errors")) {
                                if (jObjError.getJSONObject("errors").has("validation_errors")) {
                                    JSONObject validationObj = jObjError.getJSONObject("errors").getJSONObject("validation_errors");
                                    Iterator<String> iter = validationObj.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        JSONArray errorArray = validationObj.getJSONArray(key);
                                        for (int i = 0; i < errorArray.length(); i++) {
                                            message += "\n" + errorArray.getString(i);
                                        }
                                    }
                                }
                            }
                            showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            BDLogger.log("Debug", "Token received");
                            // The Facebook response supplies its token through getJWTtoken and is
                            // stored under the same key that onCreate checks, so the next launch
                            // skips this screen.
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, response.body().getData().getJWTtoken());
                            if (response.body().getData().is_completed()) {
                                getUserDetails();
                            } else {
                                // A member whose profile isn't complete fills it in first; that
                                // screen runs the rest of the chain and opens the main screen.
                                hideProgressDialog();
                                startActivity(new Intent(BDLoginActivity.this, BDFacebookSignUpActivity.class).putExtra(BDConstants.INTENT_PARAM_FB_ID, AccessToken.getCurrentAccessToken().getUserId()));
                                finish();
                            }
                        } else {
                            hideProgressDialog();
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // On a parse or other exception this path clears all preferences and hides
                        // the dialog but shows no alert.
                        hideProgressDialog();
                        BDConstants.sharedPrefUtils.resetAll();
                    }
                }

                @Override
                public void onFailure(Call<FbLoginResponse> call, Throwable t) {
                    // A transport failure, such as no connection, clears preferences so that no
                    // partial login state survives.
                    hideProgressDialog();
                    BDConstants.sharedPrefUtils.resetAll();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Facebook CallbackManager, which dispatches it to
        // the callback registered in handleFBLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleClickListeners() {
        tv_forgot_password.setOnClickListener(this);
        tv_sign_up.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_login_with_fb.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                doLogin();
                break;

            case R.id.button_connect_with_fb :
                // Starts the Facebook login flow with two read permissions. Its outcome comes back
                // through onActivityResult to the registered FacebookCallback.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
                break;

            case R.id.hyperlink_signup:
                // Sign-up and forgot-password are opened on top without finishing, so pressing
                // back returns to this screen.
                startActivity(new Intent(BDLoginActivity.this, BDSignupActivity.class));
                overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
                break;

            case R.id.hyperlink_forgot_password:
                startActivity(new Intent(BDLoginActivity.this, BDForgotPasswordActivity.class));
                overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
                break;

            default:
                break;
        }
    }

    /**
     * Both the login button and the IME Done action call this. Because && short-circuits,
     * blankValidation on the password only runs when the email passes emailValidation.
     */
    private void doLogin() {
        if (ValidationUtils.emailValidation(ed_email) && ValidationUtils.blankValidation(ed_password)) {
            String emailString = ed_email.getText().toString();
            String passwordString = ed_password.getText().toString();
            if (BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false) != null) {
                showProgressDialog(null, false, true, null);
                // BDConstants.LANGUAGE fills both the first and the last argument of loginUser,
                // with the email and password between them.
                BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false).loginUser(BDConstants.LANGUAGE, emailString, passwordString, BDConstants.LANGUAGE).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        try {
                            // The error parsing is the same as in doFBLogin: the top-level message
                            // is followed by each validation error on its own line.
                            if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                hideProgressDialog();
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
                                                message += "\n" + errorArray.getString(i);
                                            }
                                        }
                                    }
                                }
                                showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                            } else if (response.body() != null && response.body().getStatus().equals("success")) {
                                BDLogger.log("Debug", "Token received");
                                // The email login reply supplies its token through
                                // getData().getToken(), which differs from the getJWTtoken
                                // accessor used on the Facebook path.
                                BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_LOGIN_TOKEN, response.body().getData().getToken());
                                getUserDetails();
                            } else {
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } catch (Exception e) {
                            // As on the Facebook path, an exception clears preferences and hides
                            // the dialog without an alert.
                            hideProgressDialog();
                            BDConstants.sharedPrefUtils.resetAll();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        hideProgressDialog();
                        BDConstants.sharedPrefUtils.resetAll();
                    }
                });
            }
        }
    }

    /**
     * Second step for both login paths. It fetches the profile, copies six fields into preferences
     * and then calls getCaptions. Unlike the first step, every failure here also shows an alert.
     */
    private void getUserDetails() {
        if (BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false).getMyProfileData(BDConstants.LANGUAGE).enqueue(new Callback<GetMyProfileResponse>() {
                @Override
                public void onResponse(Call<GetMyProfileResponse> call, Response<GetMyProfileResponse> response) {
                    try {
                        if (response == null || !response.isSuccessful() && response.errorBody() != null) {
                            hideProgressDialog();
                            BDConstants.sharedPrefUtils.resetAll();
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            // getMyProfile is read from getData. The country code and id stored
                            // below are read later by getIsBDRunning and getChatContacts, so this
                            // step must complete before them.
                            GetMyProfileResponseData responseData = response.body().getData().getMyProfile();
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_NAME, responseData.getName());
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_SEXO, responseData.getSexo());
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_PREFERENCE, responseData.getPrefSexo());
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_PIC, responseData.getImageUrl());
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, responseData.getCountryCode());
                            BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_ID, responseData.getId());
                            getCaptions();
                        } else {
                            hideProgressDialog();
                            BDConstants.sharedPrefUtils.resetAll();
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // Any exception, including a null data or profile object, clears
                        // preferences and shows the generic service error.
                        hideProgressDialog();
                        BDConstants.sharedPrefUtils.resetAll();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<GetMyProfileResponse> call, Throwable t) {
                    hideProgressDialog();
                    BDConstants.sharedPrefUtils.resetAll();
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            });
        }
    }

    /**
     * Third step. The reply is read as a raw Gson JsonObject instead of a typed model, so fields
     * are looked up by name.
     */
    final void getCaptions() {
        if (BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false) != null) {
            BDApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false)
                    .getCaptions(BDConstants.LANGUAGE)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            try {
                                if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                    hideProgressDialog();
                                    BDConstants.sharedPrefUtils.resetAll();
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    String message = jObjError.getString("message");
                                    showAlertDialog(null, message, 0, getString(R.string.button_ok), null, true, null);
                                } else if (response.body() != null && response.body().get("status").getAsString().equals("success")) {
                                    // The "caption" array is serialized back to JSON text. It is
                                    // kept in the static schemaString and also persisted under
                                    // SHARED_PREF_KEY_CAPTIONS.
                                    BDConstants.schemaString = response.body().getAsJsonArray("caption").toString();
                                    BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_CAPTIONS, BDConstants.schemaString);
                                    getIsBDRunning();
                                } else {
                                    hideProgressDialog();
                                    BDConstants.sharedPrefUtils.resetAll();
                                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                                }
                            } catch (Exception e) {
                                BDConstants.sharedPrefUtils.resetAll();
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // On this transport failure the alert is requested before the dialog
                            // is hidden; other handlers hide first.
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            hideProgressDialog();
                            BDConstants.sharedPrefUtils.resetAll();
                        }
                    });
        }
    }

    /**
     * Fourth step, which uses BDChatApiClient. The stored country code is lowercased before it is
     * sent, so "SE" becomes "se". When no code is stored, the fallback "se" is used.
     */
    private void getIsBDRunning() {
        if (BDChatApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false) != null) {
            BDChatApiClient.getInstance(BDLoginActivity.this, layout_network_error_container, false)
                    .getIsBD(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "se").toLowerCase())
                    .enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            try {
                                if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                    hideProgressDialog();
                                    BDConstants.sharedPrefUtils.resetAll();
                                    // Unlike the earlier steps, the raw error body text is shown
                                    // as is, without JSON parsing.
                                    showAlertDialog(null, response.errorBody().string(), 0, getString(R.string.button_ok), null, true, null);
                                } else if (response.body() != null) {
                                    // The body is a Boolean; the null check above ensures that
                                    // unboxing into IS_BLIND_DATE_HOURS cannot throw here.
                                    BDConstants.IS_BLIND_DATE_HOURS = response.body();
                                    getChatContacts();
                                } else {
                                    hideProgressDialog();
                                    BDConstants.sharedPrefUtils.resetAll();
                                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                                }
                            } catch (Exception e) {
                                hideProgressDialog();
                                BDConstants.sharedPrefUtils.resetAll();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {
                            hideProgressDialog();
                            BDConstants.sharedPrefUtils.resetAll();
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    });
        }
    }

    /**
     * Final step. It uses the user id stored by getUserDetails, or "" if none was stored, and the
     * no-argument getInstance of BDChatApiClient. It replaces the static contact lists and lookup
     * maps before opening the main screen.
     */
    private void getChatContacts() {
        BDChatApiClient.getInstance().getChatContacts(
                BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""),
                BDConstants.LANGUAGE).enqueue(new Callback<ChatContactResponse>() {
            @Override
            public void onResponse(Call<ChatContactResponse> call, Response<ChatContactResponse> response) {
                try {
                    // A non-2xx reply shows the generic service error and not the server's
                    // message.
                    if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        hideProgressDialog();
                        BDConstants.sharedPrefUtils.resetAll();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    } else if (response.body() != null && response.body().getStatus() == 200) {
                        // A non-empty normal list replaces the static list and rebuilds
                        // normalContactsMap, keyed by each contact's friend id. If two contacts
                        // share an id, the later one overwrites the earlier one. A
                        // ConcurrentHashMap is created fresh each time.
                        if (response.body().getResult() != null && response.body().getResult().getNormal_contacts() != null && response.body().getResult().getNormal_contacts().size() > 0) {
                            BDChatContactsMainFragment.normal_contacts = response.body().getResult().getNormal_contacts();
                            BDChatService.normalContactsMap = new ConcurrentHashMap<>();
                            for (ChatContact contact : BDChatContactsMainFragment.normal_contacts) {
                                BDChatService.normalContactsMap.put(contact.getFriend().get_id(), contact);
                            }
                        } else {
                            // An empty or missing normal list becomes an empty ArrayList. In that
                            // case normalContactsMap is not reassigned.
                            BDChatContactsMainFragment.normal_contacts = new ArrayList<>();
                        }

                        // Blind contacts follow the same rule as normal contacts, using
                        // blindContactsMap.
                        if (response.body().getResult() != null && response.body().getResult().getBlind_contacts() != null && response.body().getResult().getBlind_contacts().size() > 0) {
                            BDChatContactsMainFragment.blind_contacts = response.body().getResult().getBlind_contacts();
                            BDChatService.blindContactsMap = new ConcurrentHashMap<>();
                            for (ChatContact contact : BDChatContactsMainFragment.blind_contacts) {
                                BDChatService.blindContactsMap.put(contact.getFriend().get_id(), contact);
                            }
                        } else {
                            // An empty or missing blind list becomes an empty LinkedList.
                            BDChatContactsMainFragment.blind_contacts = new LinkedList<>();
                        }
                        // This is the only point where the whole chain ends successfully. The
                        // dialog is hidden, the main activity opens with a fade, and finishing
                        // keeps the login screen out of the back stack.
                        hideProgressDialog();
                        Intent intent = new Intent(BDLoginActivity.this, BDMainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                        finish();
                    } else {
                        hideProgressDialog();
                        BDConstants.sharedPrefUtils.resetAll();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    }
                } catch (Exception e) {
                    // An exception here, such as a contact with a null friend, clears preferences
                    // and shows the generic service error.
                    e.printStackTrace();
                    hideProgressDialog();
                    BDConstants.sharedPrefUtils.resetAll();
                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                }
            }

            @Override
            public void onFailure(Call<ChatContactResponse> call, Throwable t) {
                // A transport failure at this last step still clears all preferences, so the token
                // stored by the first step is lost as well.
                hideProgressDialog();
                BDConstants.sharedPrefUtils.resetAll();
                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
            }
        });
    }
}
